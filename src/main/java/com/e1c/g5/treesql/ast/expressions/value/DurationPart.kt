package com.e1c.g5.treesql.ast.expressions.value

import java.math.BigDecimal
import org.threeten.bp.Duration
import org.threeten.bp.temporal.ChronoUnit

/**
 * A unit a duration is built from, converted to or added in by the duration functions. [enName]
 * is the short English name of the unit (Days, Millis).
 */
enum class DurationPart(val chronoUnit: ChronoUnit, val enName: String, enUnits: String, ruUnits: String) {
    /**
     * enName differs from the unit name used in function names only for MILLIS: enName is Millis,
     * while the functions are AddMilliseconds and ToMilliseconds.
     */
    DAYS(ChronoUnit.DAYS, "Days", "Days", "Дни"),
    HOURS(ChronoUnit.HOURS, "Hours", "Hours", "Часы"),
    MINUTES(ChronoUnit.MINUTES, "Minutes", "Minutes", "Минуты"),
    SECONDS(ChronoUnit.SECONDS, "Seconds", "Seconds", "Секунды"),
    MILLIS(ChronoUnit.MILLIS, "Millis", "Milliseconds", "Миллисекунды");

    /** Names of the function adding whole units to a duration, e.g. AddDays. */
    val enAddFunctionName = "Add$enUnits"
    val ruAddFunctionName = "Добавить$ruUnits"

    /** Names of the function giving the whole number of units in a duration, e.g. ToDays. */
    val enConvertFunctionName = "To$enUnits"
    /**
     * DAYS gives ToDays and ВДни.
     */
    val ruConvertFunctionName = "В$ruUnits"

    /**
     * Duration.of takes DAYS as exactly 24 hours; too large an amount throws ArithmeticException.
     * Both the BigDecimal overload and getValue truncate toward zero: 2.9 becomes 2, and 90
     * minutes is 1 in HOURS.
     */
    fun getDuration(amount: Long): Duration = Duration.of(amount, chronoUnit)

    /** A query number of units as a duration, any fraction dropped. */
    fun getDuration(amount: BigDecimal): Duration = getDuration(amount.toLong())

    /** The whole number of units in [duration], the remainder dropped. */
    fun getValue(duration: Duration): Long = duration.toMillis() / chronoUnit.duration.toMillis()
}
