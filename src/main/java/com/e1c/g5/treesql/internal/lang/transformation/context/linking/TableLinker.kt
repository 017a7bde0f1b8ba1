package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.datalayer.types.misc.ns.filterByNsAndOwner
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.astprocessing.NamedElementNotFoundDiagnostics
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Resolve real tables or views, or internal virtual views, by their (long-like) names
 */
internal fun IViewProvider.getNamedView(
    langAlias: LangAlias,
    namespaceContext: INamespaceContext?,
    ownerName: QNames?,
    name: LongName,
    errorPosition: TextPosition?
): INamedView {
    // Lookup failures become a validation error at the query position; a successful lookup may
    // still hold several candidate views.
    val searchResult = findViewWithDiagnostic(ownerName, name)
    return when (searchResult) {
        is IViewProvider.FindViewResult.Error ->
            throw TreeSqlValidationException(errorPosition, searchResult.diagnostic)
        is IViewProvider.FindViewResult.Success ->
            searchResult.views
                .let {
                    val views: List<INamedView> = when {
                        // With no owner but a context, only namespace availability filters the
                        // candidates; with both, the owner and the name are also matched.
                        namespaceContext == null || ownerName == null -> // Without a namespace context everything is acceptable
                            if (namespaceContext == null)
                                it
                            else
                                filterByNs(it, namespaceContext, name.name.nsAvailability)

                        else ->
                            filterByNsAndOwner(it, namespaceContext, name.name.nsAvailability, ownerName, name.name)
                    }
                    // An empty result with a context goes to the diagnostics reporter, which is
                    // given the unfiltered candidates so it can explain why each one was rejected.
                    if (views.isEmpty())
                        if (namespaceContext == null) {
                            throw TreeSqlValidationException(
                                errorPosition,
                                messages.table_not_found(name)
                            )
                        } else {
                            // This call supplies the exception factory; the code after it relies
                            // on it never returning normally.
                            NamedElementNotFoundDiagnostics.reportNoSuitableNamedElements(
                                it,
                                namespaceContext,
                                langAlias,
                                name,
                                errorPosition,
                                TableLinker.ERROR_MESSAGE_STRATEGY_GETTER,
                                { position, msg -> TreeSqlValidationException(position, msg) }
                            )
                        }
                    else if (views.size > 1)
                        // More than one survivor means the unqualified name is ambiguous; the
                        // message lists every matching namespace in quotes.
                        throw TreeSqlValidationException(
                            // Same unqualified name found in several namespaces
                            errorPosition,
                            messages.ambiguous_unqualified_table_name(
                                name,
                                views.asSequence()
                                    .map { view -> view.getName(langAlias).namespace }
                                    .joinToString { v -> "\"$v\"" }))

                    // By this point exactly one view remains.
                    views.single()
                }
    }
}

internal fun getValueBasedSourceParameterName(table: NamedFromListItem): ShortName {
	// Only value-based FROM items carry a parameter name; anything else is a caller error.
	require(table.isValueBased)
	return getValueBasedSourceParameterName(table.name)
}

internal fun getValueBasedSourceParameterName(name: LongName): ShortName {
	check(isValueBasedSourceName(name))
	// For example, a source named "&p" yields the unqualified parameter name "p".
	return ShortName.unqualified(name.namePlain.substring(1))	// Skip leading '&'
}

/**
 * Indexing the first character throws on an empty plain name.
 */
internal fun isValueBasedSourceName(name: LongName): Boolean =
	name.namespace.isEmpty() && name.namePlain[0] == '&'
