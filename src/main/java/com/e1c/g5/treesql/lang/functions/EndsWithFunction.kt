/*
 * Defines the single TreeSql function object for suffix matching. Its signature takes a source
 * that is a string or null, then a string substring. Calls parse into EndsWithFunctionExpression
 * nodes, and the function is marked as an extension. The result type is boolean, and it is
 * nullable exactly when the source expression's type is nullable.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

object EndsWithFunction : TreeSqlFunction(
    QueryTerms.ENDS_WITH_FUNCTION,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.STRING,
                listOf(PrimitiveTypeNature.String, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(
                QueryParamTerms.SUBSTRING,
                listOf(PrimitiveTypeNature.String),
                true
            )
        )
    )
) {
    override val nodeDescription: IFunctionExpressionDescription get() = EndsWithFunctionExpression.Description
    override val isExtension get() = true
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression) : TypeMirrorDomain {
        // The node must be an EndsWithFunctionExpression; a node of any other class fails the cast
        // with ClassCastException.
        val type = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, (node as EndsWithFunctionExpression).source) 
        // For example, a nullable string source yields a nullable boolean, while a non-nullable
        // source yields a non-nullable boolean.
        return TypeMirrorDomain.create(dependencies.typeMap, type.isNullable, dependencies.typeMap.boolean) 
    }
}
