/*
 * Builds the expression that enforces a minimum-number restriction on a value stored into a
 * structure field. transform returns a plain deep copy when the value's decimal type already stays
 * above the minimum. Otherwise the restriction's control strategy picks one of two forms: a guard
 * that reports the violation message, or a CASE that replaces too-small values with the minimum.
 * Every branch deep-copies the input, so the caller's expression never becomes a child of the new
 * tree.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMinValue
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal

class RestrictedMinValueNumberTransform(
    langAlias: LangAlias,
    field: StructuralTypeField,
    restriction: RestrictedDecimalMinValue
) : StructureFieldTransform<RestrictedDecimalMinValue>(langAlias, field, restriction) {

    /**
     * The position argument is unused; the message holds the type name, the plain field name and
     * the minimum as BigDecimal.toString gives it.
     */
    override fun getViolationMessage(position: TextPosition?,
        structureTypeName: LongName,
        fieldName: ShortName): String {
        return messages.invalid_min_value_number_restriction(structureTypeName, fieldName.namePlain, restriction.minValue.toString())
    }

    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // The !! throws unless the value's type has a decimal descriptor, so only number-typed
        // values may be passed.
        val valueDescriptor = valueType.decimalDescriptor()!!

        // the value type cannot go below the restricted minimum
        if (valueDescriptor.minValue > restriction.minValue) {
            return value.deepCopyChecked()
        }

        // When the type's minimum equals the restriction's minimum, the test above is false and a
        // guard or correction is still built; the when has no else, so a new LimitsControl
        // constant breaks compilation here.
        return when (restriction.controlStrategy) {
            LimitsControl.RAISE_ERROR -> addMinValueCheck(value)
            LimitsControl.CORRECT -> truncate(value, restriction.minValue)
        }
    }

    private fun addMinValueCheck(value: IExpression): IExpression {
        val conditionExpression = CompareExpression(
            CompareOperator.GREATER_OR_EQ,
            value.deepCopyChecked(),
            ConstantExpression.Description.number(restriction.minValue),
                resolved = true)
        // The value is copied separately for the condition and for valueExpression, so no AST node
        // is shared between two parents.
        return GuardedValueFunctionExpression(
            conditionExpression,
            getErrorMessage(value.position),
            msgIsJson = true,
            valueExpression = value.deepCopyChecked()).asSynthetic()
    }

    /**
     * Yields CASE WHEN expr <= min THEN min ELSE expr END: with min 0, -5 becomes 0, 0 stays 0 and
     * 3 passes through; this comparison uses resolved = false.
     */
    private fun truncate(expr: IExpression, minValue: BigDecimal): IExpression {
        val condition = CompareExpression(
            CompareOperator.LESS_OR_EQ,
            expr.deepCopyChecked(),
            ConstantExpression.Description.number(minValue),
            resolved = false)
        return CaseExpression(
            null,
            mutableListOf(CaseExpression.Alternative(condition, ConstantExpression.Description.number(minValue))),
            expr.deepCopyChecked()
        )
    }
}
