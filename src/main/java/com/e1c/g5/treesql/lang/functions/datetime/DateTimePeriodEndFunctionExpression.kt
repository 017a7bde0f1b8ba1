/*
 * Builds query-tree nodes for period-end function calls, and a companion registry that creates one
 * DateTimePeriodEndFunction and one description for each DateTimePeriod when the class is
 * initialized. Each description links nodes to their function definition and creates blank nodes
 * through the private constructor. The public constructor wraps a single operand as the only
 * parameter.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class DateTimePeriodEndFunctionExpression private constructor(
  description: DateTimePeriodEndFunctionDescription
) : SpecificFunctionExpressionBase(description) {
  override val definition: DateTimePeriodEndFunction get() {
    // The cast holds because every constructor takes a DateTimePeriodEndFunctionDescription; the
    // public constructor casts its argument and fails with ClassCastException for any other
    // description.
    return (description as DateTimePeriodEndFunctionDescription).definition
  }

  private constructor(
    description: DateTimePeriodEndFunctionDescription,
    parameters: MutableList<IExpression>
  ) : this(description) {
    // The node is initialized with the definition's English name and the given parameter list.
    init(definition.name, parameters)
  }

  constructor(
    description: IFunctionExpressionDescription,
    operand: IExpression
  ) : this(description as DateTimePeriodEndFunctionDescription, mutableListOf(operand))

  /**
   * The operand is parameter 0, so reading or setting it needs the parameter list to be filled
   * first.
   */
  var operand: IExpression
    get() = parameters[0]
    set(value) {
      parameters[0] = value
    }

  private class DateTimePeriodEndFunctionDescription(
    val definition: DateTimePeriodEndFunction
  ) : FunctionExpressionDescriptionBase() {
    override fun createBlank(): FunctionExpression {
      return DateTimePeriodEndFunctionExpression(this)
    }
  }

  companion object : IQueryNodeDescriptionProvider {
    /**
     * The map is filled eagerly from every enum value, so each period has exactly one definition.
     */
    private val DESCRIPTION_BY_PERIOD = DateTimePeriod.values().map { period ->
      period to DateTimePeriodEndFunctionDescription(
        DateTimePeriodEndFunction(period)
      )
    }.toMap()

    fun getDefinitions(): List<DateTimePeriodEndFunction> {
      return DESCRIPTION_BY_PERIOD
        .values.map { it.definition }
    }

    fun descriptionOf(period: DateTimePeriod): IFunctionExpressionDescription {
      // getValue would throw for a missing key, but every period is present in the map.
      return DESCRIPTION_BY_PERIOD.getValue(period)
    }

    override val descriptions: Collection<IQueryNodeDescription>
      get() = DESCRIPTION_BY_PERIOD.values
  }
}
