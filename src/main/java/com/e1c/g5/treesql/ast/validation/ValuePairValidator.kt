package com.e1c.g5.treesql.ast.validation

/**
 * Checks two values given together: constants at once, parameters once they are bound. Fails with
 * a validation exception.
 */
interface ValuePairValidator {
    /**
     * Either value may be null or of any type, and the order is significant.
     */
    fun validate(first: Any?, second: Any?)
}
