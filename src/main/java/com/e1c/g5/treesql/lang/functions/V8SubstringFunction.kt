/*
 * Declares the substring query function under QueryTerms.SUBSTRING_FUNCTION with three parameters.
 * The source is a string, binary or null, while the first character number and the length are each
 * a decimal or null. All behaviour is handed to DbSubstringFunction: result type, evaluation of
 * known arguments, and optimization. Both functions therefore give the same results for the same
 * node. Only the name, the signature and the node description belong to this object.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

object V8SubstringFunction : TreeSqlFunction(
    QueryTerms.SUBSTRING_FUNCTION,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.STRING,
                listOf(PrimitiveTypeNature.String, PrimitiveTypeNature.Binary, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(
                QueryParamTerms.FIRST_CHAR_NUMBER,
                listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(
                QueryParamTerms.LENGTH,
                listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)
            )
        )
    )
), IComputableFunction {
    /**
     * Nodes for this function are created through V8SubstringFunctionExpression.Description.
     */
    override val nodeDescription: IFunctionExpressionDescription get() = V8SubstringFunctionExpression.Description

    /**
     * The result type is whatever DbSubstringFunction computes for the same node.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
    ): TypeMirrorDomain = DbSubstringFunction.getType(dependencies, node)

    /**
     * Evaluation of known arguments is passed unchanged to DbSubstringFunction.
     */
    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ) = DbSubstringFunction.compute(dependencies, node, arguments)

    /**
     * Optimization is handed over as well, so a null result comes from DbSubstringFunction.
     */
    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? = DbSubstringFunction.optimize(typeCalculator, typeSystemContext, node)
}
