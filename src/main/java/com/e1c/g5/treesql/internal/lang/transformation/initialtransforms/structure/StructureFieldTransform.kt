/*
 * Turns one restriction declared on a structure field into an expression transform, with one
 * subclass per restriction kind chosen by getTransform. Each subclass rewrites a value expression
 * in transform and words a violation through getViolationMessage. getErrorMessage adds the
 * structure and field names and the text position to that wording, then serializes it as an
 * assertion payload.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedBinaryLength
import com.e1c.g5.datalayer.typemirrors.RestrictedDatePrecision
import com.e1c.g5.datalayer.typemirrors.RestrictedDateTimePrecision
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalLength
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMaxValue
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMinValue
import com.e1c.g5.datalayer.typemirrors.RestrictedStringLength
import com.e1c.g5.datalayer.typemirrors.RestrictedValue
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeFieldRestriction
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.lang.execution.assertion.AssertionErrorExData
import com.e1c.g5.treesql.lang.execution.assertion.PositionData
import com.e1c.g5.treesql.lang.functions.OBJECT_MAPPER
import com.e1c.g5rt.utils.common.LangAlias

abstract class StructureFieldTransform<T : Any>(
	protected val langAlias: LangAlias,
	protected val field: StructuralTypeField,
	protected val restriction: T
) {

	companion object {
		/**
		 * The when has no else branch, so it compiles only while it covers every
		 * StructuralTypeFieldRestriction subtype, and a new restriction kind needs its own branch
		 * here. Branches are tried in order and the first matching is check wins.
		 */
		fun getTransform(
			langAlias: LangAlias,
			field: StructuralTypeField,
			restriction: StructuralTypeFieldRestriction
		): StructureFieldTransform<*> =
			when (restriction) {
				is RestrictedValue -> RestrictedValueTransform(langAlias, field, restriction)
				is RestrictedDateTimePrecision -> RestrictedDateTimePrecisionTransform(langAlias, field, restriction)
				is RestrictedDatePrecision -> RestrictedDatePrecisionTransform(langAlias, field, restriction)
				is RestrictedDecimalMinValue -> RestrictedMinValueNumberTransform(langAlias, field, restriction)
				is RestrictedDecimalMaxValue -> RestrictedMaxValueNumberTransform(langAlias, field, restriction)
				is RestrictedBinaryLength -> RestrictedBinaryLengthTransform(langAlias, field, restriction)
				is RestrictedDecimalLength -> RestrictedDecimalLengthTransform(langAlias, field, restriction)
				is RestrictedStringLength -> RestrictedStringLengthTransform(langAlias, field, restriction)
			}
	}

	/**
	 * Receives the value expression together with its type domain and returns the expression that
	 * replaces it, as each restriction subclass defines.
	 */
	abstract fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression

	/**
	 * Names are resolved through langAlias. A null position yields error data without a
	 * PositionData. The result is the string written by OBJECT_MAPPER for the whole
	 * AssertionErrorExData, not the bare violation message.
	 */
	protected fun getErrorMessage(position: TextPosition?): String {
		val error = AssertionErrorExData(
			getViolationMessage(position, field.structuralType.getName(langAlias), field.getName(langAlias)),
			position?.let(::PositionData)
		)
		return OBJECT_MAPPER.writeValueAsString(error)
	}

	protected abstract fun getViolationMessage(
		position: TextPosition?,
		structureTypeName: LongName,
		fieldName: ShortName
	): String
}
