package com.e1c.g5.treesql.lang.execution.assertion

/**
 * What a failed assertion guards: a condition of the query, or the size of data to be stored.
 */
enum class AssertionType {
    /**
     * A condition written in the query did not hold.
     */
    ASSERTION,
    /**
     * Data was too large for where it was to be stored.
     */
    DATA,
}
