/*
 * Builds the syntax-tree node for the add function and keeps one shared description per
 * DateTimePart in a companion map, each holding its own DateTimeAddFunction. The public
 * constructors pick a description and init the node with the function name and two parameters. The
 * node stores the operand at index 0 and the amount at index 1, and the operand and amount
 * properties read and write those slots.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

internal class DateTimeAddFunctionExpression
private constructor(description: DateTimeAddFunctionDescription) : SpecificFunctionExpressionBase(description) {
  private class DateTimeAddFunctionDescription(val definition: DateTimeAddFunction) : FunctionExpressionDescriptionBase() {
    /**
     * This creates a node with this description without calling init, so its name and parameters
     * are not set yet.
     */
    override fun createBlank(): FunctionExpression = DateTimeAddFunctionExpression(this)
  }

  constructor(part: DateTimePart, operand: IExpression, amount: IExpression) :
      this(DESCRIPTION_BY_PART.getValue(part)) {
    super.init(definition.name, mutableListOf(operand, amount))
  }

  constructor(description: IFunctionExpressionDescription,
              operand: IExpression,
              amount: IExpression) :
      this(description as DateTimeAddFunctionDescription) {
    init(definition.name, mutableListOf(operand, amount))
  }

  override val definition: DateTimeAddFunction
    get() = (description as DateTimeAddFunctionDescription).definition

  var operand: IExpression
    get() = parameters[0]
    set(value) { parameters[0] = value }

  var amount: IExpression
    get() = parameters[1]
    set(value) { parameters[1] = value }

  companion object : IQueryNodeDescriptionProvider {
    /**
     * This map is built once, when the companion is first used, and covers all DateTimePart
     * values.
     */
    private val DESCRIPTION_BY_PART =
        DateTimePart.values().associateWith { DateTimeAddFunctionDescription(DateTimeAddFunction(it)) }

    val definitions get() = DESCRIPTION_BY_PART.values.map { it.definition }

    fun descriptionOf(part: DateTimePart): IFunctionExpressionDescription = DESCRIPTION_BY_PART.getValue(part)

    override val descriptions: Collection<IQueryNodeDescription> get() = DESCRIPTION_BY_PART.values
  }
}
