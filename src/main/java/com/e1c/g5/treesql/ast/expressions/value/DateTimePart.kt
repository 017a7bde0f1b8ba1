package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import org.threeten.bp.temporal.ChronoField

/**
 * A part of a date, time or date-time value, read, changed or added to by the date-time functions.
 * [isDate] parts belong to dates, the others to times; [integerPartLength] is the number of digits
 * of the part's value.
 */
enum class DateTimePart(
    val chronoField: ChronoField,
    val isDate: Boolean,
    val integerPartLength: Int,
    enPlural: String, ruPlural: String,
    enSingular: String, ruInstrumental: String
) {
    /**
     * integerPartLength is 4 for YEAR, 3 for MILLI_OF_SECOND and 2 for the rest.
     */
    YEAR(ChronoField.YEAR, true, 4, "Years", "Годы", "Year", "Годом"),
    MONTH_OF_YEAR(ChronoField.MONTH_OF_YEAR, true, 2, "Months", "Месяцы", "Month", "Месяцем"),
    DAY_OF_MONTH(ChronoField.DAY_OF_MONTH, true, 2, "Days", "Дни", "Day", "Днем"),
    HOUR_OF_DAY(ChronoField.HOUR_OF_DAY, false, 2, "Hours", "Часы", "Hour", "Часом"),
    MINUTE_OF_HOUR(ChronoField.MINUTE_OF_HOUR, false, 2, "Minutes", "Минуты", "Minute", "Минутой"),
    SECOND_OF_MINUTE(ChronoField.SECOND_OF_MINUTE, false, 2, "Seconds", "Секунды", "Second", "Секундой"),
    MILLI_OF_SECOND(ChronoField.MILLI_OF_SECOND, false, 3, "Milliseconds", "Миллисекунды", "Millisecond", "Миллисекундой");

    /** Names of the function adding to the part, e.g. AddYears. */
    val enAddFunctionName = "Add$enPlural"
    /**
     * For MILLI_OF_SECOND this gives AddMilliseconds and ДобавитьМиллисекунды.
     */
    val ruAddFunctionName = "Добавить$ruPlural"

    /** Names of the function setting the part, e.g. WithYear. */
    val enChangeFunctionName = "With$enSingular"
    /**
     * Built from the singular and instrumental names: DAY_OF_MONTH gives WithDay and СДнем.
     */
    val ruChangeFunctionName = "С$ruInstrumental"

    /** Natures of the values that have this part, and Null. */
    val nullableTypeNatures: Set<PrimitiveTypeNature> = dateTimeNatures(isDate)

    /**
     * A type with an empty typeSet passes, since all on an empty set is true; unknown types pass
     * too. For YEAR the natures are LocalDate, LocalDateTime and Null.
     */
    fun isValidType(type: TypeMirrorDomain): Boolean = isValidDateTimeType(type, nullableTypeNatures)

    companion object {
        // Only the seven fields listed above match; any other ChronoField, such as DAY_OF_WEEK,
        // throws IllegalArgumentException.
        fun of(chronoField: ChronoField): DateTimePart =
            entries.firstOrNull { it.chronoField == chronoField }
                ?: throw IllegalArgumentException("No date-time part for $chronoField")
    }
}

/** Date or time natures, with date-time and Null. */
internal fun dateTimeNatures(isDate: Boolean): Set<PrimitiveTypeNature> = setOf(
    if (isDate) PrimitiveTypeNature.LocalDate else PrimitiveTypeNature.LocalTime,
    PrimitiveTypeNature.LocalDateTime,
    PrimitiveTypeNature.Null
)

/** Every type of [type], unknown ones aside, has one of [natures]. */
internal fun isValidDateTimeType(type: TypeMirrorDomain, natures: Set<PrimitiveTypeNature>): Boolean =
    type.typeSet.all { it is UnknownTypeMirror || it is PrimitiveTypeMirror && it.nature in natures }
