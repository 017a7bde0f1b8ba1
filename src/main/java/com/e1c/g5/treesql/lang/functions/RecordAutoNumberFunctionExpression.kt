/*
 * AST node for a record auto-number call. Its definition points back to RecordAutoNumberFunction,
 * and the companion Description, which that function returns as its node description, creates
 * blank nodes through createBlank.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

/**
 * Автоматически присваиваемый номер записи
 */
class RecordAutoNumberFunctionExpression: SpecificFunctionExpressionBase(RecordAutoNumberFunctionExpression.Description)
{
	override val definition: TreeSqlFunction
		get() = RecordAutoNumberFunction

	companion object Description : FunctionExpressionDescriptionBase()
	{
		override fun createBlank(): RecordAutoNumberFunctionExpression  =  RecordAutoNumberFunctionExpression()
	}
}
