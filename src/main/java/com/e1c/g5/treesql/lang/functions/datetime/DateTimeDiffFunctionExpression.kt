/*
 * Represents a two-operand date-time difference call as a tree node. Whether it counts days or
 * milliseconds depends on the description object it was built with. The nested Days and
 * Milliseconds descriptions each point at one diff function definition, and the companion lists
 * both so they can be found as node descriptions. The public constructor casts the given
 * description to DescriptionBase and stores both operands in the parameters list.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class DateTimeDiffFunctionExpression private constructor(
  description: DescriptionBase
): SpecificFunctionExpressionBase(description) {

  private constructor(
    description: DescriptionBase,
    parameters: List<IExpression>,
  ) : this(description) {

    // This runs after the primary constructor, so definition already resolves through the stored
    // description; the list order (first, then second) is what the operand accessors index by.
    this.init(definition.name, parameters)
  }

  constructor(
    description: IFunctionExpressionDescription,
    firstOperand: IExpression,
    secondOperand: IExpression,
  ) : this(description as DescriptionBase, mutableListOf(firstOperand, secondOperand))

  /**
   * Both operand properties read and write the shared parameters list by index, so they stay in
   * step with code that edits parameters directly.
   */
  var firstOperand: IExpression
    get() = this.parameters[0]
    set(value) {
      this.parameters[0] = value
    }

  var secondOperand: IExpression
    get() = this.parameters[1]
    set(value) {
      this.parameters[1] = value
    }

  override val definition: DateTimeDiffFunctionBase
    get() = (this.description as DescriptionBase).definition

  abstract class DescriptionBase : FunctionExpressionDescriptionBase() {

    abstract val definition: DateTimeDiffFunctionBase

    override fun createBlank(): FunctionExpression {
      // Uses the one-argument private constructor, which does not call init, so the node gets no
      // name or parameters from here.
      return DateTimeDiffFunctionExpression(this)
    }
  }

  object Days : DescriptionBase() {

    override val definition: DateTimeDiffFunctionBase
      get() = DaysDiffFunction
  }

  object Milliseconds : DescriptionBase() {

    override val definition: DateTimeDiffFunctionBase
      get() = MillisecondsDiffFunction
  }

  companion object : IQueryNodeDescriptionProvider {

    override val descriptions: Collection<IQueryNodeDescription>
      get() = listOf(Days, Milliseconds)
  }
}
