// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.enums

import com.e1c.g5rt.types.G5SimpleType

/**
 * The enumeration of week days; its items are [DayOfWeekG5Enum].
 */
object DayOfWeekG5Type : G5SimpleType("DayOfWeek", "ДеньНедели")
