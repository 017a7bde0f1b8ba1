/*
 * Guards a structure field against one forbidden value. Every input is wrapped regardless of its
 * type: the guard's predicate is value != restriction.value, and its message is the field's
 * violation text. The predicate and the passed-through value each get their own deep copy of the
 * input, and the result is marked synthetic.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedValue
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5rt.utils.common.LangAlias

class RestrictedValueTransform(
    langAlias: LangAlias,
    field: StructuralTypeField,
    restriction: RestrictedValue
) : StructureFieldTransform<RestrictedValue>(langAlias, field, restriction) {

    /**
     * The position argument is unused; the forbidden value enters the message as
     * restriction.value.
     */
    override fun getViolationMessage(position: TextPosition?, structureTypeName: LongName, fieldName: ShortName): String {
        return messages.invalid_field_value_restriction(structureTypeName, fieldName.namePlain, restriction.value)
    }

    /**
     * valueType is ignored, and there is no early return of a bare copy as in the minimum and
     * length transforms.
     */
    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // Unlike the other guards, this condition is built with resolved = false; the guard's
        // message is JSON.
        return GuardedValueFunctionExpression(valueExpression = value.deepCopyChecked(),
                predicate = CompareExpression(
                    operator = CompareOperator.NOT_EQ,
                    left = value.deepCopyChecked(),
                    right = ConstantExpression.Description.arbitrary(restriction.value),
                    resolved = false
                ),
                msg = getErrorMessage(value.position),
                msgIsJson = true)
            .asSynthetic()
    }
}
