/*
 * Defines the Trunc query function, which cuts a decimal down to a given number of digits. Its
 * first argument is a decimal or null, and its second is a constant decimal giving the digit
 * count. getType works out the result type from the operand's type, and compute evaluates calls
 * whose arguments are already known values. A positive digit count keeps that many fractional
 * digits. A negative count zeroes integer digits, so it never rounds up.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.BigDecimalUtil
import java.math.BigDecimal
import java.math.RoundingMode

object TruncFunction : TreeSqlFunction(
    "Trunc",
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.VALUE,
                listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(
                QueryParamTerms.VALUE,
                listOf(PrimitiveTypeNature.Decimal),
                constant = true
            )
        )
    )
), IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription get() = TruncFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // The result type depends on the first argument's type as computed by the type calculator.
        val originalExpressionType =
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[0])

        // without a decimal operand the result type is null
        if (!originalExpressionType.contains(dependencies.typeMap.decimal)) {
            // The result domain holds only the null type.
            return TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.null_)
        }

        // The second parameter is declared constant, so it is read directly from the
        // ConstantExpression; intValueExact throws if the value has a fraction or does not fit in
        // an Int.
        val digits = ((node.parameters[1] as ConstantExpression).value as BigDecimal).intValueExact()
        // Nullability and integer length come from the operand, and the fractional length is the
        // digit count capped at the operand's own. For example, with an operand of 10 integer and
        // 4 fractional digits, digits 2 gives (10,2), digits 6 gives (10,4), and digits -1 gives
        // (10,0).
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            originalExpressionType.isNullable,
            dependencies.typeMap.decimal,
            DecimalTypeDescriptor.create(
                originalExpressionType.decimalDescriptor()!!.integerPartLength,
                if (digits >= 0) digits.coerceAtMost(originalExpressionType.decimalDescriptor()!!.fractionalPartLength)
                else 0
            )
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // A null first argument, or any non-BigDecimal one, makes the whole result null.
        val value = arguments[0] as? BigDecimal ?: return null
        val digits = (arguments[1] as BigDecimal).intValueExact()
        return if (digits >= 0) {
            // RoundingMode.DOWN rounds toward zero, so 3.789 with 2 digits gives 3.78 and -3.789
            // gives -3.78.
            BigDecimalUtil.round(value, digits, RoundingMode.DOWN)
        } else {
            // For a negative count, the value is scaled down by 10^-digits, its fraction is
            // dropped, and it is scaled back up. For example, 1234.5 with digits -2 uses factor
            // 100: the division keeps scale 1, giving 12.3, the integer part is 12, and the result
            // is 1200.
            val factor = BigDecimal.TEN.pow(-digits)
            BigDecimalUtil.intPart(value.divide(factor, RoundingMode.DOWN)).multiply(factor)
        }
    }
}
