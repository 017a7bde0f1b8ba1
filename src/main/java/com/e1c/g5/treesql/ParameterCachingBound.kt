package com.e1c.g5.treesql

/**
 * How much of a parameter's value a compiled query depends on, so a cached compilation is reused
 * only for values that agree in that respect. Ordered from weaker to stronger.
 */
enum class ParameterCachingBound {
    /** The query suits any value of the parameter. */
    NONE,

    /** The query suits only values with the same type description as the one it was compiled for. */
    TYPE_DESCRIPTION,
}
