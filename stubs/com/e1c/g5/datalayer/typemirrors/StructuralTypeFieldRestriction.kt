// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5rt.types.facets.DatePrecision
import com.e1c.g5rt.types.facets.DateTimePrecision
import com.e1c.g5rt.types.facets.LimitsControl
import java.math.BigDecimal

/**
 * A rule on the values written to a structure field. Where a [LimitsControl] is given, a value out
 * of bounds is either rejected or corrected to fit; the length restrictions take their limit from
 * the field's type descriptor.
 */
sealed interface StructuralTypeFieldRestriction

/** The field must not hold [value]. */
data class RestrictedValue(val value: Any) : StructuralTypeFieldRestriction

/** A date must be the first day of a period of [precision]. */
data class RestrictedDatePrecision(val precision: DatePrecision, val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

/** A date-time must be the start of a period of [precision]. */
data class RestrictedDateTimePrecision(val precision: DateTimePrecision, val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

data class RestrictedDecimalMinValue(val minValue: BigDecimal, val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

data class RestrictedDecimalMaxValue(val maxValue: BigDecimal, val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

/** A number must fit the integer and fractional lengths of the field's decimal descriptor. */
data class RestrictedDecimalLength(val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

/** A string must fit the length of the field's string descriptor. */
data class RestrictedStringLength(val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction

/** A byte string must fit the length of the field's binary descriptor. */
data class RestrictedBinaryLength(val controlStrategy: LimitsControl) : StructuralTypeFieldRestriction
