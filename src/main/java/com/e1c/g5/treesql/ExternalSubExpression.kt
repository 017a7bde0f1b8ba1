package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A part of an external expression that is computed on the main side and handed to the external
 * connection as a value; external code refers to it by the name it is registered under in
 * [ExternalSubExpressionsContainer].
 */
sealed class ExternalSubExpression {
    abstract val expression: IExpression

    /** [expression] is typed in the domain type system and is sliced with the main query. */
    data class Domain(override val expression: IExpression) : ExternalSubExpression()
}
