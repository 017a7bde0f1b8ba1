/*
 * Registers GetType as a separate function term that reuses ValueTypeFunction's signatures and
 * passes every check to ValueTypeFunction. Typing, constant computation and optimization are
 * passed on in the same way. It differs only in its term, its node description and the extension
 * flag. As a result, changes to ValueTypeFunction's behaviour apply to GetType calls too.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

object GetTypeFunction : TreeSqlFunction(
    QueryTerms.GET_TYPE_FUNCTION, ValueTypeFunction.signatures
), IComputableFunction {

    /**
     * Nodes for this term are created through GetTypeFunctionExpression.Description, so they
     * report GetTypeFunction as their definition.
     */
    override val nodeDescription: IFunctionExpressionDescription get() = GetTypeFunctionExpression.Description

    /**
     * Marks the function as an extension. GetTypeFunctionExpression sets isExtensionCall on the
     * nodes it builds from a name and parameters.
     */
    override val isExtension: Boolean get() = true

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) = ValueTypeFunction.checkParameterDeclarations(dependencies, node)

    /**
     * Typing is identical to ValueTypeFunction, as are the parameter checks above and the
     * computation and optimization below, because each receives the same dependencies and node
     * unchanged.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain = ValueTypeFunction.getType(dependencies, node)

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): TypeMirror? = ValueTypeFunction.compute(dependencies, node, arguments)

    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? = ValueTypeFunction.optimize(typeCalculator, typeSystemContext, node)
}
