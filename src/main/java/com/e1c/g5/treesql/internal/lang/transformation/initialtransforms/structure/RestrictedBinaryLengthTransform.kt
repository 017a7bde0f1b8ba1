/*
 * Adapts a value assigned to a structure field whose binary length is limited. transform returns a
 * copy unchanged when the field's binary descriptor includes the value's. Otherwise the
 * restriction's control strategy picks one of two results: the value guarded by a byte-size check
 * that raises the violation message, or the value cut to the limit. The limit is read from the
 * field's binary descriptor on each use.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.RestrictedBinaryLength
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.lang.functions.ByteSizeFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias

class RestrictedBinaryLengthTransform(langAlias: LangAlias, field: StructuralTypeField, restriction: RestrictedBinaryLength)
    : StructureFieldTransform<RestrictedBinaryLength>(langAlias, field, restriction) {

    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // Both descriptors are dereferenced with !!, so a type without a binary descriptor throws
        // here.
        return if (field.typeDomain.binaryDescriptor()!!.includes(valueType.binaryDescriptor()!!)) {
            value.deepCopyChecked()
        } else {
            when (restriction.controlStrategy) {
                LimitsControl.RAISE_ERROR -> addLengthCheck(value)
                LimitsControl.CORRECT -> truncate(value)
            }
        }
    }

    /**
     * The guard passes the value only if its byte size is at most the limit. For example, with a
     * limit of 16, a 20-byte value fails and reports the position-based error message as JSON.
     */
    private fun addLengthCheck(value: IExpression): IExpression = GuardedValueFunctionExpression(
        CompareExpression(CompareOperator.LESS_OR_EQ,
            ByteSizeFunctionExpression(value.deepCopyChecked()),
            ConstantExpression.Description.number(length), true),
        msg = getErrorMessage(value.position),
        msgIsJson = true,
        valueExpression = value.deepCopyChecked())

    /**
     * Starts at offset 0 with the limit as bound, so a 20-byte value under a 16-byte limit keeps
     * its first 16 bytes.
     */
    private fun truncate(value: IExpression): IExpression = SubstringFunctionExpression(value.deepCopyChecked(),
        0, length)

    override fun getViolationMessage(position: TextPosition?,
                                     structureTypeName: LongName,
                                     fieldName: ShortName): String
            = messages.binary_length_restriction(structureTypeName, fieldName.namePlain, length)

    /**
     * The cast to Length.Limited throws when the descriptor's length is not limited.
     */
    private val length
        get() = field.typeDomain.binaryDescriptor()!!.length.let { length ->
            (length as Length.Limited).value
        }
}
