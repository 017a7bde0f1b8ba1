// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.facets

/**
 * What to do with a value that breaks a restriction of its field: reject it or bring it within the
 * limits.
 */
enum class LimitsControl {
    RAISE_ERROR,
    CORRECT
}
