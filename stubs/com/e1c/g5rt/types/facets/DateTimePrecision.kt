// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.facets

/**
 * The unit a date-time value is kept to, from the finest to the coarsest.
 */
enum class DateTimePrecision {
    MILLISECOND,
    SECOND,
    MINUTE,
    HOUR,
    DAY,
    MONTH,
    QUARTER,
    YEAR
}
