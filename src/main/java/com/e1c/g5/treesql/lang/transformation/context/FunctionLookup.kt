package com.e1c.g5.treesql.lang.transformation.context

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The plain-call form of [IFunctionRegistry.getFunction]: it resolves the function of [node] in
 * [functionRegistry] the same way.
 */
internal fun getFunction(
    functionRegistry: IFunctionRegistry,
    namespaceContext: INamespaceContext,
    langAlias: LangAlias,
    node: FunctionExpression
): TreeSqlFunction = functionRegistry.getFunction(namespaceContext, langAlias, node)

/**
 * The plain-call form of [IFunctionRegistry.findFunction]: the functions of [functionRegistry] that
 * [node] may call, found the same way.
 */
internal fun findFunction(
    functionRegistry: IFunctionRegistry,
    namespaceContext: INamespaceContext,
    node: FunctionExpression
): List<TreeSqlFunction> = functionRegistry.findFunction(namespaceContext, node)
