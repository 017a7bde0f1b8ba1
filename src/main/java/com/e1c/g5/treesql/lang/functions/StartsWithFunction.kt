/*
 * Declares the STARTS_WITH function, which is flagged as an extension and whose nodes are
 * described by StartsWithFunctionExpression.Description. Its first parameter, STRING, accepts
 * String or Null. The second, SUBSTRING, accepts only String and is declared with a true flag.
 * getType gives a boolean result whose nullability comes from the source argument alone.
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

public object StartsWithFunction : TreeSqlFunction(
    QueryTerms.STARTS_WITH_FUNCTION,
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
    override val nodeDescription: IFunctionExpressionDescription
        get() = StartsWithFunctionExpression.Description

    override val isExtension: Boolean
        get() = true

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Any other node class throws ClassCastException here, since the source accessor is needed
        // below.
        node as StartsWithFunctionExpression

        val sourceType = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.source
        )

        // The substring's type is ignored, so a nullable string source gives a nullable boolean
        // and a non-nullable source gives a non-nullable one.
        return TypeMirrorDomain.create(dependencies.typeMap, sourceType.isNullable, dependencies.typeMap.boolean)
    }
}
