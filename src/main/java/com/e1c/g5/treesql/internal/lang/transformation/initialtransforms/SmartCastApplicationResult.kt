package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Result of smart cast application on given query part.
 */
sealed class SmartCastApplicationResult {
    /**
     * Successful application with result in [expression].
     */
    class Successful(val expression: IExpression) : SmartCastApplicationResult()

    /**
     * This is dead branch.
     *
     * This status could be returned if smart cast application result in situation where
     * expression could not be satisfied.
     */
    object DeadBranch : SmartCastApplicationResult()

    /**
     * All branches are dead.
     *
     * This status could be returned if given part is logical expression with each part receiving [DeadBranch] result.
     */
    object AllDeadBranches : SmartCastApplicationResult()
}
