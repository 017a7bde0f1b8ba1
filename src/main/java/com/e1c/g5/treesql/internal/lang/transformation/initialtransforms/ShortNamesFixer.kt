/*
 * Rewrites a single-part short name in a query into one of two forms. If it is an argument of a
 * function call and that function gives a custom literal value for it, it becomes a constant.
 * Otherwise it becomes a field reference, after a check that a namespace-qualified name is allowed
 * in the current namespace context. processName tries the function path first, using the
 * argument's position in its parent call. checkShortName is shared and can either throw the
 * validation error or return it.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.IFunctionCustomLiteralDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.lang.transformation.context.findFunction
import com.e1c.g5rt.types.utils.INamespaceContext

object ShortNamesFixer {

    fun processName(
        functionRegistry: IFunctionRegistry,
        dependencies: IFunctionCustomLiteralDependencies,
        namespaceContext: INamespaceContext,
        node: NameExpression
    ): IExpression? {
        // Names with several parts, or whose single part is not a ShortName, are not handled here
        // and produce null.
        val name = node.nameParts.singleOrNull() as? ShortName ?: return null
        getFunctionParameterIndex(node)?.let { parameterIndex ->
            functionRegistry.findFunction(namespaceContext, (node.parent as FunctionExpression)).singleOrNull()
                ?.getCustomLiteralValue(dependencies, parameterIndex, name)
                ?.let { return ConstantExpression.Description.arbitrary(it.value).withPosition(node.position) }
        }

        // Throws for a disallowed namespace-qualified name, so no FieldExpression is built in that
        // case.
        checkShortName(namespaceContext, node.position, name)

        return FieldExpression(null, name).withPosition(node.position)
    }

    // Index of the node among the parameters of its parent function call, or null if the parent is not a function call
    private fun getFunctionParameterIndex(wantedParameter: IQueryNode): Int? {
        val function = wantedParameter.parent as? FunctionExpression ?: return null
        // Matches by identity (===), not equality, so only the node object itself is found; if the
        // parent call does not list this node among its parameters, the tree is inconsistent and
        // an IllegalStateException is raised.
        return function.parameters.indices.find { function.parameters[it] === wantedParameter } ?: throw IllegalStateException()
    }
}

internal fun checkShortName(namespaceContext: INamespaceContext, position: TextPosition?, name: ShortName, throwException: Boolean = true): TreeSqlValidationException? {
    // Namespaced names are accepted only in a SystemNamespaceContext; for example, a name with a
    // non-empty namespace in any other context yields the namespace_not_allowed_here error, while
    // a name with an empty namespace always passes.
    if (namespaceContext !is SystemNamespaceContext && name.namespace.isNotEmpty()) {
        val ex = TreeSqlValidationException(position, messages.namespace_not_allowed_here(name.fullName))
        if (throwException) {
            throw ex
        }
        return ex
    }
    return null
}
