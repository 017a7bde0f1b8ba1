package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.validation.SingleValueValidator
import com.e1c.g5.treesql.ast.validation.ValuePairValidator

/**
 * Collects the checks of values that are known only when the query runs (parameters): each
 * validator is bound to the expressions whose values it checks.
 */
interface IValueValidatorBindingContainer {
    /**
     * The value of [value] is checked by [validator] once the query runs.
     */
    fun bind(validator: SingleValueValidator, value: IExpression)

    /**
     * Both values are given to one validator, so they are checked together.
     */
    fun bind(validator: ValuePairValidator, first: IExpression, second: IExpression)
}
