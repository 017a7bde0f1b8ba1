/*
 * Tree node for a call to DateTimeFunction, holding the date as parameter 0 and the optional time
 * as parameter 1. The time property switches between the one- and two-argument signatures by
 * adding, replacing or removing the second parameter. The companion Description creates blank
 * nodes.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class DateTimeFunctionExpression private constructor(
  description: Description
): SpecificFunctionExpressionBase(description) {

  private constructor(
    description: Description,
    parameters: List<IExpression>,
  ) : this(description) {

    // This is called after the primary constructor so that definition.name is available; the
    // public constructor always passes both date and time, so a date-only node built this way
    // needs time set to null afterwards.
    this.init(definition.name, parameters)
  }

  constructor(
    description: IFunctionExpressionDescription,
    date: IExpression,
    time: IExpression,
  ) : this(description as Description, mutableListOf(date, time))

  override val definition: DateTimeFunction
    get() = DateTimeFunction

  var date: IExpression
    get() = this.parameters[0]
    set(value) {
      this.parameters[0] = value
    }

  var time: IExpression?
    get() = this.parameters.getOrNull(1)
    set(value) {
      // Setting null drops the second parameter if there is one and does nothing on a
      // one-parameter list.
      if (value == null) {
        if (parameters.size == 2) {

          parameters.removeLast()
        }

        return
      }

      // A one-parameter list grows to two, turning a date-only call into a date-plus-time call;
      // with two parameters, the existing time is replaced.
      if (parameters.size == 1) {

        parameters.add(value)

        return
      }

      parameters[1] = value
    }

  companion object Description : FunctionExpressionDescriptionBase() {

    override fun createBlank(): FunctionExpression {

      return DateTimeFunctionExpression(this)
    }
  }
}
