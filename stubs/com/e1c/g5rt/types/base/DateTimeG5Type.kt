// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.G5SimpleType
import org.threeten.bp.LocalDateTime

object DateTimeG5Type : G5SimpleType("DateTime", "ДатаВремя") {
    /** The smallest date-time: the start of year 1. */
    val MIN_VALUE: LocalDateTime = LocalDateTime.of(1, 1, 1, 0, 0)
}
