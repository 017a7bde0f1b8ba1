/*
 * Provides the AST node class for calls to the period-start functions. A private description type
 * binds each DateTimePeriodStartFunction and creates blank nodes of this class. The companion
 * eagerly builds one description per DateTimePeriod and serves lookup by period, the list of
 * definitions and the registered descriptions. The public constructors take either a description
 * or a period together with one operand. Both route through a private constructor that initializes
 * the node with the definition's name.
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

internal class DateTimePeriodStartFunctionExpression private constructor(
    description: DateTimePeriodStartFunctionDescription
) : SpecificFunctionExpressionBase(description) {

    /**
     * createBlank returns a node with no parameters, so a caller must initialize it before operand
     * is read.
     */
    private class DateTimePeriodStartFunctionDescription(val definition: DateTimePeriodStartFunction) : FunctionExpressionDescriptionBase() {

        override fun createBlank(): FunctionExpression = DateTimePeriodStartFunctionExpression(this)
    }

    override val definition: DateTimePeriodStartFunction
        get() = (description as DateTimePeriodStartFunctionDescription).definition

    private constructor(
        description: DateTimePeriodStartFunctionDescription,
        parameters: MutableList<IExpression>
    ) : this(description) {
        // definition is read from the description that the primary constructor has already stored.
        init(definition.name, parameters)
    }

    /**
     * The cast throws ClassCastException when the description belongs to another function kind.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression
    ) : this(description as DateTimePeriodStartFunctionDescription, mutableListOf(operand))

    constructor(
        period: DateTimePeriod,
        operand: IExpression
    ) : this(
        descriptionOf(period) as DateTimePeriodStartFunctionDescription,
        mutableListOf(operand)
    )

    /**
     * The operand is the first and only parameter, so setting it replaces that list entry in
     * place.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    companion object : IQueryNodeDescriptionProvider {

        /**
         * Keys are all enum constants, so getValue in descriptionOf finds an entry for every
         * period.
         */
        private val DESCRIPTION_BY_PERIOD = DateTimePeriod.values().associateWith {
            DateTimePeriodStartFunctionDescription(DateTimePeriodStartFunction(it))
        }

        /**
         * Builds a new list on each call, in map iteration order.
         */
        fun getDefinitions() = DESCRIPTION_BY_PERIOD.values.map { it.definition }.toList()

        fun descriptionOf(period: DateTimePeriod): IFunctionExpressionDescription = DESCRIPTION_BY_PERIOD.getValue(period)

        override val descriptions: Collection<IQueryNodeDescription> get() = DESCRIPTION_BY_PERIOD.values
    }
}
