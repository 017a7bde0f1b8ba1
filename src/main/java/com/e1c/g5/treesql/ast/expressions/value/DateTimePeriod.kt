package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * A period a date-time value is rounded to by the period start and end functions. Date periods
 * ([isDateType]) apply to dates and date-times, time periods ([isTimeType]) to times and date-times.
 */
enum class DateTimePeriod(
    val isDateType: Boolean,
    val enNameStart: String, val ruNameStart: String,
    val enNameEnd: String, val ruNameEnd: String
) {
    /**
     * Unlike DateTimePart, there is a QUARTER period and no millisecond period.
     */
    YEAR(true, "StartOfYear", "НачалоГода", "EndOfYear", "КонецГода"),
    QUARTER(true, "StartOfQuarter", "НачалоКвартала", "EndOfQuarter", "КонецКвартала"),
    MONTH(true, "StartOfMonth", "НачалоМесяца", "EndOfMonth", "КонецМесяца"),
    DAY(true, "StartOfDay", "НачалоДня", "EndOfDay", "КонецДня"),
    HOUR(false, "StartOfHour", "НачалоЧаса", "EndOfHour", "КонецЧаса"),
    MINUTE(false, "StartOfMinute", "НачалоМинуты", "EndOfMinute", "КонецМинуты"),
    SECOND(false, "StartOfSecond", "НачалоСекунды", "EndOfSecond", "КонецСекунды");

    /**
     * Derived, not stored, so every period is exactly one of date or time.
     */
    val isTimeType: Boolean
        get() = !isDateType

    /** Natures of the values the period applies to, and Null. */
    val nullableTypeNatures: Set<PrimitiveTypeNature> = dateTimeNatures(isDateType)

    /**
     * For HOUR the natures are LocalTime, LocalDateTime and Null; an empty typeSet passes.
     */
    fun isValidType(type: TypeMirrorDomain): Boolean = isValidDateTimeType(type, nullableTypeNatures)
}
