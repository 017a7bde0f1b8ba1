/*
 * Builds the AST node for the IsNegative call; the companion Description creates blank nodes, and
 * definition ties every node back to the DurationIsNegativeFunction singleton.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

/**
 * Check time duration for negative value
 */
class DurationIsNegativeFunctionExpression private constructor(description: Description) :
	SpecificFunctionExpressionBase(description) {

	override val definition: DurationIsNegativeFunction
		get() = DurationIsNegativeFunction

	private constructor(description: Description, parameters: List<IExpression>) : this(description) {
		super.init(definition.name, parameters)
	}

	/**
	 * Views the single argument as parameter slot 0, so the node must already hold at least one
	 * parameter before this is read or written.
	 */
	var operand: IExpression
		get() = this.parameters[0]
		set(value) { this.parameters[0] = value }

	companion object Description : FunctionExpressionDescriptionBase() {
		override fun createBlank(): FunctionExpression {
			return DurationIsNegativeFunctionExpression(this)
		}
	}
}
