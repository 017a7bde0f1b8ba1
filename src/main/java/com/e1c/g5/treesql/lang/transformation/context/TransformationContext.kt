/*
 * Extension helpers look up a field's mapping through its named view and resolve a function call
 * node to exactly one registry function. getFunction builds on findFunction, which finds
 * candidates by name and extension-call flag and, unless the node is synthetic, keeps only those
 * visible in the namespace context. Mapping failures raise IllegalArgumentException, and function
 * failures raise validation exceptions built from the node.
 */
package com.e1c.g5.treesql.lang.transformation.context

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.ISpecificFunctionExpression
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

fun IViewMappingProvider.getFieldMapping(
    field: IField
): FieldMapping {
    // Only fields whose view is an INamedView can be mapped, because the mapping is looked up by
    // the view's name.
    val view = (field.view as? INamedView) ?: run {
        throw IllegalArgumentException("Unable to get field mapping " +
            " - field's ${field.name} view is not named")
    }

    val mapping = getMapping(view.name).findFieldMapping(field.name)
    if (mapping == null) {
        throw IllegalArgumentException("Field ${field.name} (${view.name}) mapping not found")
    }
    return mapping
}

fun IFunctionRegistry.findFunction(namespaceContext: INamespaceContext, node: FunctionExpression): List<TreeSqlFunction> {
    val allFunctions = find(node.name, node.isExtensionCall)
    // Synthetic nodes skip the visibility filter, so they can resolve functions that the namespace
    // context does not expose.
    return if (node.synthetic) allFunctions else allFunctions.filter {
        namespaceContext.isVisible(it)
    }
}

fun IFunctionRegistry.getFunction(namespaceContext: INamespaceContext, langAlias: LangAlias, node: FunctionExpression): TreeSqlFunction {

    // A node that already carries its definition is returned as is, with no registry lookup.
    if (node is ISpecificFunctionExpression) {
        return node.definition
    }

    val functions = findFunction(namespaceContext, node)

    if (functions.isEmpty()) {
        throw node.createValidationException(messages.function_not_found(node.name.namePlain))
    }

    // With two candidates in namespaces A and B, the message lists them as "A", "B".
    if (functions.size > 1) {
        throw node.createValidationException(messages.ambiguous_unqualified_function_call(
            node.name.namePlain,
            functions.asSequence()
                .map { it.getName(langAlias).namespace }
                .joinToString { "\"${it}\"" })
        )
    }

    return functions.single()
}
