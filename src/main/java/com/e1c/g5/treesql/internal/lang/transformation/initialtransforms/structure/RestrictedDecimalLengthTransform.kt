/*
 * Rewrites an expression assigned to a structure field whose decimal type restricts digit counts,
 * so the value fits the field's integer and fractional lengths. transform compares the input
 * type's decimal descriptor with the field's. If the field already includes the input, the
 * expression is copied unchanged. Otherwise it works out which parts can overflow, and the
 * restriction's control strategy picks between clamping and truncating in truncate and a runtime
 * guard in addLengthCheck, whose error text comes from getErrorMessage.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalLength
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.TruncFunctionExpression
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias

internal class RestrictedDecimalLengthTransform(
        langAlias: LangAlias,
        field: StructuralTypeField,
        restriction: RestrictedDecimalLength
) : StructureFieldTransform<RestrictedDecimalLength>(
        langAlias,
        field,
        restriction
) {
    /**
     * The input type and the field's type must both have decimal descriptors, or the non-null
     * assertions throw. A part is flagged only when the field allows fewer digits there than the
     * input can hold. For example, a field with integer length 3 and fractional length 2, given an
     * input with 8 and 4, flags both parts.
     */
    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        val inputDescriptor = valueType.decimalDescriptor()!!
        if(descriptor.includes(inputDescriptor)) {
            return value.deepCopyChecked()
        } else {
            val checkIntegerPart = descriptor.integerPartLength < inputDescriptor.integerPartLength
            val checkFractionalPart = descriptor.fractionalPartLength < inputDescriptor.fractionalPartLength
            // Both helpers require at least one flag to be set, so a descriptor that is not
            // included but has no shorter part makes require throw.
            return when (restriction.controlStrategy) {
                LimitsControl.CORRECT -> truncate(value, checkIntegerPart, checkFractionalPart)
                LimitsControl.RAISE_ERROR -> addLengthCheck(value, checkIntegerPart, checkFractionalPart)
            }
        }
    }

    /**
     * This is recomputed from the field's type domain on every access rather than cached, and it
     * throws if that domain has no decimal descriptor.
     */
    private val descriptor get(): DecimalTypeDescriptor = this.field.typeDomain.decimalDescriptor()!!

    private fun addLengthCheck(
            value: IExpression,
            checkIntegerPart: Boolean,
            checkFractionalPart: Boolean
    ): IExpression {
        require(checkIntegerPart || checkFractionalPart)
        // The checks are joined with AND, so the value passes the guard only if every range and
        // precision test holds.
        val checks = mutableListOf<IExpression>()
        // The integer part is checked as a range: the value must lie between the field's minValue
        // and maxValue, both inclusive.
        if(checkIntegerPart) {
            checks.add(
                    CompareExpression(
                            CompareOperator.LESS_OR_EQ,
                            value.deepCopyChecked(),
                            ConstantExpression.Description.number(descriptor.maxValue),
                            synthetic = true
                    )
            )
            checks.add(
                    CompareExpression(
                            CompareOperator.GREATER_OR_EQ,
                            value.deepCopyChecked(),
                            ConstantExpression.Description.number(descriptor.minValue),
                            synthetic = true
                    )
            )
        }
        // Fractional overflow is found by comparing the value with itself truncated to the field's
        // fractional length. With 2 digits, 12.34 equals its truncation and passes, while 12.345
        // truncates to 12.34 and fails.
        if(checkFractionalPart) {
            checks.add(
                    CompareExpression(
                            CompareOperator.EQ,
                            value.deepCopyChecked(),
                            TruncFunctionExpression(
                                    operand = value.deepCopyChecked(),
                                    digits = descriptor.fractionalPartLength
                            ),
                            synthetic = false
                    )
            )
        }
        // Each operand gets its own deep copy, so the predicate and the returned value share no
        // AST nodes. The message is passed as JSON.
        return GuardedValueFunctionExpression(
                predicate = LogicalMultiExpression.Description.create(
                        operator = LogicalOperator.AND,
                        operands = checks
                ),
                msg = getErrorMessage(value.position),
                msgIsJson = true,
                valueExpression = value.deepCopyChecked()
        )
    }

    private fun truncate(
            value: IExpression,
            checkIntegerPart: Boolean,
            checkFractionalPart: Boolean
    ): IExpression {
        require(checkIntegerPart || checkFractionalPart)
        // trunc is built only when fractional digits can overflow. When only they can, it is the
        // whole result.
        val trunc = if(!checkFractionalPart) null else
            TruncFunctionExpression(value.deepCopyChecked(), descriptor.fractionalPartLength)
        if(!checkIntegerPart) return trunc!!
        // Out-of-range values are clamped to the nearest bound and skip truncation, while in-range
        // values fall through to the truncated value or an unchanged copy. For example, with
        // minValue -999.99, maxValue 999.99 and 2 fractional digits, 1234.5 becomes 999.99, -5000
        // becomes -999.99 and 12.345 becomes 12.34.
        return CaseExpression(
                alternatives = mutableListOf(
                        CaseExpression.Alternative(
                                predicate = CompareExpression(
                                        CompareOperator.LESS,
                                        value.deepCopyChecked(),
                                        ConstantExpression.Description.number(descriptor.minValue),
                                        synthetic = true
                                ),
                                result = ConstantExpression.Description.number(descriptor.minValue)
                        ),
                        CaseExpression.Alternative(
                                predicate = CompareExpression(
                                        CompareOperator.GREATER,
                                        value.deepCopyChecked(),
                                        ConstantExpression.Description.number(descriptor.maxValue),
                                        synthetic = true
                                ),
                                result = ConstantExpression.Description.number(descriptor.maxValue)
                        )
                ),
                defaultExpression = if(trunc != null) trunc else value.deepCopyChecked()
        )
    }

    /**
     * position is unused. The lengths come from the field's own descriptor, so the message states
     * the allowed sizes, not the input's.
     */
    override fun getViolationMessage(
            position: TextPosition?,
            structureTypeName: LongName,
            fieldName: ShortName
    ): String {
        return messages.number_length_restriction_violation(
                structureTypeName = structureTypeName,
                fieldName = fieldName.namePlain,
                integerPartLength = descriptor.integerPartLength.toString(),
                fractionalPartLength = descriptor.fractionalPartLength.toString())
    }
}
