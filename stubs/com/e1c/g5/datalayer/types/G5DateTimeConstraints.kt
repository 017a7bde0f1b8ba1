// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types

import org.threeten.bp.LocalTime

/** Limits of date-time values; time is kept to the millisecond. */
object G5DateTimeConstraints {
    @JvmField
    val MIN_G5_TIME: LocalTime = LocalTime.MIDNIGHT

    @JvmField
    val MAX_G5_TIME: LocalTime = LocalTime.of(23, 59, 59, 999_000_000)
}
