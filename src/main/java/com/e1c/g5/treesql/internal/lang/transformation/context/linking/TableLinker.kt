/*
 * Resolves the view behind each field source of a TreeSQL query, and builds views for subqueries,
 * temp tables and `&name` sources whose rows come from a parameter value. Name lookup goes through
 * getNamedView, which asks the view provider for candidates, narrows them by namespace and owner,
 * and throws a validation exception unless exactly one is left. TableLinker holds the state: init
 * must supply the type calculator and validator before any select or temp-table view is built, and
 * its caches are keyed by node identity. A value-based source reads its parameter, turns a
 * collection into a description (cached per collection instance in a map passed in) and, outside
 * type-deduce mode, converts the collection's rows to base values.
 */
package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.datalayer.types.misc.ns.filterByNsAndOwner
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.datalayer.views.getTempTableParameterName
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.TempTableView
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.astprocessing.NamedElementNotFoundDiagnostics
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IValueBasedSourceDataGetterFactory
import com.e1c.g5.treesql.customsource.IValueBasedSourceDescriptionGenerator
import com.e1c.g5.treesql.customsource.ValueBasedSourceDescription
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.ISelectView
import com.e1c.g5.treesql.internal.lang.schema.ModelDependantExpressionFieldData
import com.e1c.g5.treesql.internal.lang.schema.SelectView
import com.e1c.g5.treesql.internal.lang.schema.SelectViewFieldData
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.convertHostValueToBase
import com.e1c.g5.treesql.internal.lang.validation.IQueryNodeValidator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import java.util.IdentityHashMap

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
    // A provider-level Error carries its own diagnostic and is rethrown at errorPosition without
    // any filtering.
    val searchResult = findViewWithDiagnostic(ownerName, name)
    return when (searchResult) {
        is IViewProvider.FindViewResult.Error ->
            throw TreeSqlValidationException(errorPosition, searchResult.diagnostic)
        is IViewProvider.FindViewResult.Success ->
            searchResult.views
                .let {
                    // Three cases: no namespace context keeps every candidate, a context without
                    // an owner filters by namespace only, and a context with an owner also filters
                    // by owner.
                    val views: List<INamedView> = when {
                        namespaceContext == null || ownerName == null -> // Without a namespace context everything is acceptable
                            if (namespaceContext == null)
                                it
                            else
                                filterByNs(it, namespaceContext, name.name.nsAvailability)

                        else ->
                            filterByNsAndOwner(it, namespaceContext, name.name.nsAvailability, ownerName, name.name)
                    }
                    // An empty result has two outcomes: without a namespace context it is a plain
                    // "table not found", otherwise the diagnostics helper gets the unfiltered
                    // candidates to explain why none of them fit.
                    if (views.isEmpty())
                        if (namespaceContext == null) {
                            throw TreeSqlValidationException(
                                errorPosition,
                                messages.table_not_found(name)
                            )
                        } else {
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
                        // The message lists each candidate's namespace in quotes, joined by
                        // commas, so the user can see which qualified names would resolve.
                        throw TreeSqlValidationException(
                            // Same unqualified name found in several namespaces
                            errorPosition,
                            messages.ambiguous_unqualified_table_name(
                                name,
                                views.asSequence()
                                    .map { view -> view.getName(langAlias).namespace }
                                    .joinToString { v -> "\"$v\"" }))

                    // Reached only when exactly one view is left, so single() returns it.
                    views.single()
                }
    }
}

/**
 * Requires isValueBased; any other item throws IllegalArgumentException before the name is read.
 */
internal fun getValueBasedSourceParameterName(table: NamedFromListItem): ShortName {
	require(table.isValueBased)
	return getValueBasedSourceParameterName(table.name)
}

internal fun getValueBasedSourceParameterName(name: LongName): ShortName {
	// check throws IllegalStateException for a name with a namespace or without the leading '&';
	// for "&rows" the result is the unqualified "rows".
	check(isValueBasedSourceName(name))
	return ShortName.unqualified(name.namePlain.substring(1))	// Skip leading '&'
}

/**
 * Only unqualified names count: a name with a namespace is never value-based, whatever its first
 * character.
 */
internal fun isValueBasedSourceName(name: LongName): Boolean =
	name.namespace.isEmpty() && name.namePlain[0] == '&'

/**
 * Finds the view behind each source of fields in a query: a table or view of the FROM list (by name
 * or, for `&name`, from the value of the parameter), a subquery, a temp table being created. The
 * view of a named item is kept per node (and recomputed if its name changes). The constructor only
 * keeps its arguments; [init] gives the collaborators made later.
 */
class TableLinker(
	private val langAlias: LangAlias,
	private val namespaceContext: INamespaceContext,
	private val ownerContext: OwnerContext?,
	private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
	private val viewProvider: IViewProvider,
	private val valueBasedSourceDescriptionGenerator: IValueBasedSourceDescriptionGenerator?,
	private val valueBasedSourceDescriptions: IdentityHashMap<Collection<*>, ValueBasedSourceDescription>,
	private val valueBasedSourceDataGetterFactory: IValueBasedSourceDataGetterFactory?,
	private val baseValueConverter: BaseValueConverter<IG5Type>,
	externalConnectionsManager: IExternalConnectionsManagerBase,
	private val parameterValues: ParameterMetaContainer,
	private val parameterTypeDeduceMode: Boolean,
	private val allowUnknownType: Boolean,
) {
	/**
	 * Both lateinit fields are set only by init; getSelectView and getFieldData throw
	 * UninitializedPropertyAccessException if they run first.
	 */
	private lateinit var typeCalculator: ITypeCalculator
	private lateinit var nodeValidator: IQueryNodeValidator
	/**
	 * Keyed by node identity, not equality, so two equal FROM items at different places in a query
	 * each get their own entry.
	 */
	private val namedViews = IdentityHashMap<NamedFromListItem, INamedView>()
	/**
	 * Filled only by getView, which builds these views without parameter values.
	 */
	private val createdTempTableViews = IdentityHashMap<CreateTempTableStatement, ITempTableView>()

	internal fun init(typeCalculator: ITypeCalculator, nodeValidator: IQueryNodeValidator) {
		this.typeCalculator = typeCalculator
		this.nodeValidator = nodeValidator
	}

	/**
	 * A cached named view is reused only while nameFits still accepts the item's current name
	 * under the owner; otherwise a fresh lookup replaces it. Subquery views are not cached and are
	 * rebuilt on every call.
	 */
	internal fun getView(typeSystemContext: ITypeSystemContext, table: IQueryFieldsSource): IView = when (table) {
		is NamedFromListItem -> namedViews[table]?.takeIf { it.nameFits(ownerContext?.ownerName, table.name) }
			?: getNamedFromListItemView(table).also { namedViews[table] = it }
		is SubQueryFromListItem -> getSelectView(typeSystemContext, table.subQuery)
		is CreateTempTableStatement -> createdTempTableViews.getOrPut(table) { getTempTableView(typeSystemContext, table, false) }
		else -> throw IllegalArgumentException("${table.javaClass.simpleName} is not a source of fields")
	}

	/** Makes [view] the view of [table], which is not looked up by name then (e.g. an implicit join). */
	internal fun linkView(table: NamedFromListItem, view: INamedView) {
		// Overwrites any cached view; getView still drops it, and looks the name up, once nameFits
		// rejects the item's current name.
		namedViews[table] = view
	}

	/** The columns of [select]: the aliases of its (first part's) select list and the merged types of all parts. */
	internal fun getSelectView(typeSystemContext: ITypeSystemContext, select: SelectStatement): ISelectView {
		// Validation runs before the fields are read; the cast to ExpressionSelectListItem and
		// alias!! below throw if an item is not an aliased expression.
		nodeValidator.validateSelectList(typeSystemContext, select)
		// Names and positions come from the first union part, while each type is merged over every
		// part at the same index, so SELECT 1 AS a UNION SELECT 'x' gives one field a whose domain
		// covers both values.
		val fields = select.unionParts.first().selectList.mapIndexed { index, item ->
			val type = getSelectItemTypeDomain(typeSystemContext, typeCalculator, select, index)
			SelectViewFieldData(
				(item as ExpressionSelectListItem).alias!!,
				TypeDomainUtils.translateTypeDomain(typeSystemContext.typeMirrorRegistry, type),
				index
			)
		}
		// The statement is passed along with the fields, so the view stays tied to its query.
		return SelectView(fields, select, allowUnknownType)
	}

	/** The temp table that SELECT ... INTO creates. */
	internal fun getTempTableView(typeSystemContext: ITypeSystemContext, statement: SelectStatement): ITempTableView =
		TempTableView(
			statement.unionParts.first().into!!.value,
			getSelectView(typeSystemContext, statement).fields.map { FieldData(it.name, it.nameRu, it.typeDomain) },
			allowUnknownType = allowUnknownType
		)

	/**
	 * The temp table that CREATE TEMP TABLE creates. With [captureParameterValues] the values of the
	 * parameters its expressions use are kept in the view, under the names the table gives them.
	 */
	internal fun getTempTableView(
		typeSystemContext: ITypeSystemContext,
		statement: CreateTempTableStatement,
		captureParameterValues: Boolean = true
	): ITempTableView {
		// Only parameter values are captured; the table name also prefixes each parameter key.
		val name = statement.tempTableName.value
		// No values are captured when the caller opts out or in type-deduce mode. Otherwise every
		// non-derivative parameter in the statement's subtree maps to its value, or to null when
		// the parameter carries only a type, and repeated uses of one parameter collapse to one
		// key.
		val parameters = if (!captureParameterValues || parameterTypeDeduceMode) emptyMap() else
			statement.nodeSequence().filterIsInstance<ParameterExpression>().filter { !it.derivative }.associate {
				getTempTableParameterName(name, it.name) to
					(parameterValues.getParameter(it.name, it.position) as? TreeSqlParameter.IWithValue<*>)?.value
			}
		// Field order follows the statement's field list.
		return TempTableView(name, statement.fields.map { getFieldData(typeSystemContext, it) }, parameters, allowUnknownType)
	}

	/**
	 * Expression fields leave the when early with a model-dependent field, so only regular and
	 * identity fields are translated at the end.
	 */
	private fun getFieldData(typeSystemContext: ITypeSystemContext, field: IFieldDescription): FieldData {
		// Regular fields are always made nullable and identity fields are always decimal; any
		// other description throws IllegalArgumentException.
		val typeMap = typeSystemContext.typeMap
		val type = when (field) {
			is ExpressionFieldDescription -> return ModelDependantExpressionFieldData(
				typeSystemContext, typeCalculator, textGeneratorFactory, langAlias, field.name, field.expression)
			is RegularFieldDescription -> TypeMirrorDomain.create(
				typeMap, field.typeDescriptions.map { it.type }, field.typeDescriptions.mapNotNull { it.descriptor }).makeNullable()
			is IdentityFieldDescription -> TypeMirrorDomain.create(typeMap, typeMap.decimal)
			else -> throw IllegalArgumentException("Unknown field ${field.javaClass.simpleName}")
		}
		// The field name fills both name slots of FieldData.
		return FieldData(field.name, field.name, TypeDomainUtils.translateTypeDomain(typeSystemContext.typeMirrorRegistry, type))
	}

	/**
	 * `&name` items never reach the view provider; their view is built from the parameter value.
	 */
	private fun getNamedFromListItemView(table: NamedFromListItem): INamedView {
		if (table.isValueBased) {
			return getValueBasedView(table)
		}
		// Table parameters are allowed only on virtual views; a plain table or view with
		// parameters fails at the item's position.
		val view = viewProvider.getNamedView(langAlias, namespaceContext, ownerContext?.ownerName, table.name, table.position)
		if (table.parameters.isNotEmpty() && view !is IVirtualView) {
			throw TreeSqlValidationException(table.position, messages.parameters_should_be_used_only_with_virtual_tables())
		}
		return view
	}

	/**
	 * `&name` in FROM: the value of the parameter is a description of the rows or a collection
	 * (described by the generator, once per collection); the rows of a collection are read through
	 * the data getter and made base values.
	 */
	private fun getValueBasedView(table: NamedFromListItem): INamedView {
		// For "&rows" the parameter looked up is "rows", and messages use its full name.
		val parameterName = getValueBasedSourceParameterName(table)
		val name = parameterName.fullName
		// Every failure below goes through fail, so all of them are reported at the FROM item's
		// position.
		fun fail(message: String): Nothing = throw TreeSqlValidationException(table.position, message)
		// Any validation error from the lookup is replaced by the more specific "value-based
		// source not set" message.
		val parameter = try {
			parameterValues.getParameter(parameterName, table.position)
		} catch (e: TreeSqlValidationException) {
			fail(messages.value_based_source_not_set(name))
		}
		// A list parameter contributes its whole values list, which is then handled as a
		// collection; a type-only parameter has no value to read rows from.
		val value = when (parameter) {
			is TreeSqlParameter.SingleValue -> parameter.value
			is TreeSqlParameter.ListValue -> parameter.values
			is TreeSqlParameter.TypeOnly -> fail(messages.plain_parameter_can_not_be_used_as_source(name))
		}
		// A ready description is used as is. A collection is described once per instance in the
		// shared identity map, and with no generator the lookup fails before anything is stored.
		val description = when (value) {
			is ValueBasedSourceDescription -> value
			is Collection<*> -> valueBasedSourceDescriptions.getOrPut(value) {
				valueBasedSourceDescriptionGenerator?.generate(value) ?: fail(messages.data_source_description_or_collection_expected(name))
			}
			else -> fail(messages.data_source_description_or_collection_expected(name))
		}
		// Rows exist only for a collection outside type-deduce mode and only when a data getter is
		// available; a direct description, or a getter factory or getter that returns null, leaves
		// rows null. Null host values stay null, and a conversion that returns an exception fails
		// with the row's zero-based index.
		val rows = (value as? Collection<*>)?.takeIf { !parameterTypeDeduceMode }?.let { collection ->
			valueBasedSourceDataGetterFactory?.create(description)?.invoke(collection)?.mapIndexed { index, row ->
				row.map { hostValue ->
					hostValue?.let { convertHostValueToBase(baseValueConverter, it, langAlias, table.position, returnException = true) }
						.also { if (it is Exception) fail(messages.invalid_parameter_value_list_item(name, index)) }
				}
			}
		}
		// The view keeps the original `&name` as its name.
		return ValueBasedSourceView(table.name, description, rows, allowUnknownType)
	}

	/**
	 * Shared by every instance; getNamedView passes it when no candidate survives namespace
	 * filtering.
	 */
	companion object {
		/** Explains in terms of tables why no table fits a name (see [getNamedView]). */
		val ERROR_MESSAGE_STRATEGY_GETTER = object : NamedElementNotFoundDiagnostics.IErrorMessageStrategy<INamedView> {
			// Each candidate is named in the requested language so the messages match the query
			// text.
			override fun getName(element: INamedView, langAlias: LangAlias): LongName = element.getName(langAlias)

			override fun notFound(name: LongName): String = messages.table_not_found(name)

			// Used when a candidate would fit except that its namespace is not imported.
			override fun namespaceIsNotImported(elementName: LongName, namespace: String): String =
				messages.table_namespace_is_not_imported(elementName, namespace)
		}
	}
}
