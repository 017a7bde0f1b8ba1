// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.facets

/**
 * The unit a date value is kept to, from the finest to the coarsest.
 */
enum class DatePrecision {
    DAY,
    MONTH,
    QUARTER,
    YEAR
}
