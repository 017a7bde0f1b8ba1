/*
 * Rewrites an expression assigned to a structure field with a maximum-value restriction, so the
 * value never goes above that maximum. transform compares the input type's largest value with the
 * restriction's. If it is below, the expression is copied. Otherwise the restriction's control
 * strategy chooses between clamping in truncate and a runtime guard in addMaxValueCheck. Only the
 * upper bound is handled; small or negative values are never touched.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMaxValue
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal

internal class RestrictedMaxValueNumberTransform(
        langAlias: LangAlias,
        field: StructuralTypeField,
        restriction: RestrictedDecimalMaxValue
) : StructureFieldTransform<RestrictedDecimalMaxValue>(
        langAlias,
        field,
        restriction
) {
    /**
     * Only a strictly smaller input maximum skips the rewrite, so an input whose maximum equals
     * the restriction's still gets a clamp or guard. For example, restriction 100 with input
     * maximum 100 is still rewritten.
     */
    override fun transform(
            valueType: TypeMirrorDomain,
            value: IExpression
    ): IExpression {
        val inputMaxValue = valueType.decimalDescriptor()!!.maxValue
        // The value type cannot exceed the restriction, so no check is needed
        if(inputMaxValue < restriction.maxValue) return value.deepCopyChecked()
        return when (restriction.controlStrategy) {
            LimitsControl.CORRECT -> truncate(value, restriction.maxValue)
            LimitsControl.RAISE_ERROR -> addMaxValueCheck(value)
        }
    }

    /**
     * The guard passes values up to and including maxValue: with 100, a value of 100 is returned
     * and 100.01 raises the message from getErrorMessage. The whole guard is marked synthetic.
     */
    private fun addMaxValueCheck(value: IExpression): IExpression {
        val condition = CompareExpression(
                CompareOperator.LESS_OR_EQ,
                value.deepCopyChecked(),
                ConstantExpression.Description.number(restriction.maxValue),
                synthetic = true
        )
        return GuardedValueFunctionExpression(
                predicate = condition,
                msg = getErrorMessage(value.position),
                msgIsJson = true,
                valueExpression = value.deepCopyChecked()
        ).asSynthetic()
    }

    /**
     * Values at or above maxValue become the maxValue constant, and all others are copied through.
     * For example, with 100, both 150 and 100 yield 100 and 42 stays 42. No digit truncation is
     * applied.
     */
    private fun truncate(expr: IExpression, maxValue: BigDecimal): IExpression {
        return CaseExpression(
                alternatives = mutableListOf(
                        CaseExpression.Alternative(
                                predicate = CompareExpression(
                                        CompareOperator.GREATER_OR_EQ,
                                        expr.deepCopyChecked(),
                                        ConstantExpression.Description.number(maxValue),
                                        synthetic = false
                                ),
                                result = ConstantExpression.Description.number(maxValue)
                        )
                ),
                defaultExpression = expr.deepCopyChecked()
        )
    }

    /**
     * position is ignored. The message names the structure, the plain field name and the
     * restriction's maximum as text.
     */
    override fun getViolationMessage(
            position: TextPosition?,
            structureTypeName: LongName,
            fieldName: ShortName
    ): String {
        return messages.invalid_max_value_number_restriction(structureTypeName, fieldName.namePlain, restriction.maxValue.toString())
    }
}
