/*
 * Builds the AST node for the IsZero call; the companion Description makes blank nodes, and
 * definition returns the DurationIsZeroFunction singleton.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

/**
 * Check time duration for zero length
 */
class DurationIsZeroFunctionExpression private constructor(description: Description) :
	SpecificFunctionExpressionBase(description) {

	override val definition: DurationIsZeroFunction
		get() = DurationIsZeroFunction

	/**
	 * Maps the sole argument onto parameter slot 0, so assigning replaces that argument in place;
	 * the slot must exist first.
	 */
	var operand: IExpression
		get() = this.parameters[0]
		set(value) { this.parameters[0] = value }

	companion object Description : FunctionExpressionDescriptionBase() {
		override fun createBlank(): FunctionExpression {
			return DurationIsZeroFunctionExpression(this)
		}
	}
}
