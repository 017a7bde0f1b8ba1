/*
 * Declares the LENGTH function, flagged as an extension, with one VALUE parameter that accepts
 * String or Null. getType gives an int-like decimal that is nullable whenever the operand is.
 * compute folds constant arguments into a BigDecimal string length.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.BigDecimalUtil

public object StringLengthFunction : TreeSqlFunction(
    QueryTerms.LENGTH_FUNCTION,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.VALUE,
                listOf(PrimitiveTypeNature.String, PrimitiveTypeNature.Null)
            )
        )
    )
),
    IComputableFunction {

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // first() throws NoSuchElementException if the node has no parameters.
        val requestedOperand = node.parameters.first()

        // The nullability is copied from the operand's type, so a nullable string gives a nullable
        // int-like decimal.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, requestedOperand).isNullable,
            dependencies.typeMap.decimal,
            DecimalTypeDescriptor.INT_LIKE
        )
    }

    override val nodeDescription: IFunctionExpressionDescription
        get() = StringLengthFunctionExpression.Description

    override val isExtension: Boolean
        get() = true

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // A null or non-String argument yields null, which matches the nullable result type.
        val stringParam = arguments[0] as? String ?: return null
        // For example, "abc" gives 3. String.length counts UTF-16 code units, so a surrogate pair
        // counts as 2.
        return BigDecimalUtil.valueOf(stringParam.length)
    }
}
