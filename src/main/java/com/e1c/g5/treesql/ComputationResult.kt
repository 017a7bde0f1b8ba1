package com.e1c.g5.treesql

/**
 * Outcome of folding an expression into a constant with [IConstComputer.compute].
 */
sealed class ComputationResult {
    /** The expression was folded; [result] is its value and may be null. */
    data class Computed(val result: Any?) : ComputationResult()

    /** The expression holds parts that never become constant, such as fields or aggregates. */
    data object CanNotBeComputed : ComputationResult()

    /** The expression becomes constant once the values of the query parameters are known. */
    data object NeedParameters : ComputationResult()
}
