/*
 * Data class pairing a SingleValueValidator with the expression it checks, compared by both
 * fields.
 */
package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.validation.SingleValueValidator

data class SingleValueValidatorBinding(
  val validator: SingleValueValidator,
  val value: IExpression
) : ValueValidatorBinding()
