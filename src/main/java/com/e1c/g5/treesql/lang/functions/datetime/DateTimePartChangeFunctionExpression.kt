/*
 * Builds query-tree nodes for functions that change one date-time part of an operand to a given
 * value, keeping one shared description per DateTimePart. When the class initializes, the
 * companion creates a map from every DateTimePart to a description that holds its
 * DateTimePartChangeFunction definition. The public constructors look up a description and store
 * the operand and the value as parameters 0 and 1. createBlank on a description yields an empty
 * node through the private single-argument constructor, and definition is read back from that
 * description.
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

class DateTimePartChangeFunctionExpression private constructor (
    description: DateTimePartChangeFunctionDescription
) : SpecificFunctionExpressionBase(description) {

    /**
     * The cast holds for nodes built by this class, since every constructor passes a
     * DateTimePartChangeFunctionDescription.
     */
    override val definition: DateTimePartChangeFunction
        get() = (description as DateTimePartChangeFunctionDescription).definition

    private constructor(description: DateTimePartChangeFunctionDescription, parameters: MutableList<IExpression>)
            : this(description) {
        super.init(definition.name, parameters)
    }

    /**
     * The cast throws ClassCastException when given a description not created by this class, such
     * as one from DateTimePartFunctionExpression.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression,
        value: IExpression
    ) : this(description as DateTimePartChangeFunctionDescription, mutableListOf(operand, value))

    constructor(part: DateTimePart, operand: IExpression, value: IExpression) : this(
        descriptionOf(part),
        operand,
        value
    )

    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Index 1 holds the new value for the part, as placed by the public constructors.
     */
    var value: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    private class DateTimePartChangeFunctionDescription(
        val definition: DateTimePartChangeFunction,
    ) : FunctionExpressionDescriptionBase() {

        override fun createBlank(): FunctionExpression = DateTimePartChangeFunctionExpression(this)
    }

    companion object : IQueryNodeDescriptionProvider {

        /**
         * Every enum constant gets an entry, so getValue in descriptionOf finds a description for
         * any DateTimePart.
         */
        private val DESCRIPTION_BY_PART = DateTimePart.values()
            .map {
                it to DateTimePartChangeFunctionDescription(DateTimePartChangeFunction(it))
            }.toMap()

        fun getDefinitions(): List<DateTimePartChangeFunction> = DESCRIPTION_BY_PART.map { it.value.definition }.toList()

        fun descriptionOf(part: DateTimePart): IFunctionExpressionDescription {
            return DESCRIPTION_BY_PART.getValue(part)
        }

        override val descriptions: Collection<IQueryNodeDescription>
            get() = DESCRIPTION_BY_PART.values
    }
}
