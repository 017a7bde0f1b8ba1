package com.e1c.g5.treesql.ast.validation

/**
 * Checks one value given for an expression: a constant at once, a parameter once it is bound.
 * Fails with a validation exception.
 */
interface SingleValueValidator {
    /**
     * The value may be null or of any type. Each implementation decides what it rejects.
     */
    fun validate(value: Any?)
}
