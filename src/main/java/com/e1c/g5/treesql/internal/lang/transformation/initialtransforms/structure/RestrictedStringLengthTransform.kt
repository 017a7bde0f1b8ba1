/*
 * Builds the expression that enforces a length limit on a string value stored into a structure
 * field. transform returns a deep copy when the field's string type includes the value's type.
 * Otherwise the control strategy chooses between two forms: a guard on the value's length, or a
 * substring cut. The limit always comes from the field's declared type, not from the restriction
 * object.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.RestrictedStringLength
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.StringLengthFunctionExpression
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias

class RestrictedStringLengthTransform(
    langAlias: LangAlias,
    field: StructuralTypeField,
    restriction: RestrictedStringLength
) : StructureFieldTransform<RestrictedStringLength>(langAlias, field, restriction) {

    override fun getViolationMessage(position: TextPosition?,
        structureTypeName: LongName,
        fieldName: ShortName): String {
        // The position argument is unused; the limit is read through the length getter.
        return messages.string_length_restriction(structureTypeName, fieldName.namePlain, length)
    }

    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // Both !! assertions throw unless the field and the value are string-typed.
        val fieldType = field.typeDomain.stringDescriptor()!!
        val exprType = valueType.stringDescriptor()!!

        if (fieldType.includes(exprType)) {
            return value.deepCopyChecked()
        }

        return when (restriction.controlStrategy) {
            LimitsControl.RAISE_ERROR -> addLengthCheck(value)
            LimitsControl.CORRECT -> truncate(value)
        }
    }

    /**
     * The condition is length(value) <= limit. With a limit of 10, a 12-character value fails it,
     * and the guard carries the JSON text from getErrorMessage.
     */
    private fun addLengthCheck(value: IExpression): IExpression {
        val conditionExpression = CompareExpression(
            CompareOperator.LESS_OR_EQ,
            StringLengthFunctionExpression(value.deepCopyChecked()),
                ConstantExpression.Description.number(length),
                resolved = true)
        return GuardedValueFunctionExpression(
            conditionExpression,
            getErrorMessage(value.position),
                msgIsJson = true,
                valueExpression = value.deepCopyChecked())
    }

    /**
     * Passes the copy with 0 and the field's limit to the substring function; no guard is added on
     * this path.
     */
    private fun truncate(value: IExpression): IExpression {
        return SubstringFunctionExpression(value.deepCopyChecked(),
            0,
            length)
    }

    /**
     * Recomputed on each access from the field's type; the cast throws ClassCastException when
     * that length is not Length.Limited.
     */
    private val length: Int
        get() {
            val fieldType = this.field.typeDomain.stringDescriptor()!!
            val rawLength = fieldType.length
            // should be ensured previously
            return (rawLength as Length.Limited).value
        }
}
