package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.validation.SingleValueValidator
import com.e1c.g5.treesql.ast.validation.ValuePairValidator

/**
 * Used where the query is not run (validation only): bindings are dropped.
 */
object FakeValueValidatorBindingContainer : IValueValidatorBindingContainer {
    /**
     * Bindings are dropped because no run brings a parameter value to check.
     */
    override fun bind(validator: SingleValueValidator, value: IExpression) {}

    /**
     * Pair checks are dropped in the same way.
     */
    override fun bind(validator: ValuePairValidator, first: IExpression, second: IExpression) {}
}
