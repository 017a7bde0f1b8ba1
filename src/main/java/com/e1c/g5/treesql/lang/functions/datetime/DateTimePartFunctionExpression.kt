/*
 * Builds query-tree nodes that extract one date-time part, keeping one shared description and
 * DateTimePartFunction definition per DateTimePart. When the class initializes, the companion
 * fills DESCRIPTION_BY_PART for every part. The constructors taking a part, a ChronoField or a
 * description all end at that description and store the single operand as parameter 0.
 * DateTimePartFunction.nodeDescription calls descriptionOf, and createBlank builds an empty node
 * through the private constructor.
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
import org.threeten.bp.temporal.ChronoField

class DateTimePartFunctionExpression private constructor (
    description: DateTimePartFunctionDescription
) : SpecificFunctionExpressionBase(description) {

    /**
     * The cast holds for nodes built by this class, since every constructor passes a
     * DateTimePartFunctionDescription.
     */
    override val definition: DateTimePartFunction
        get() = (description as DateTimePartFunctionDescription).definition

    private constructor(description: DateTimePartFunctionDescription, parameters: MutableList<IExpression>)
            : this(description) {
        super.init(definition.name, parameters)
    }

    constructor(part: DateTimePart, operand: IExpression) : this(DESCRIPTION_BY_PART.getValue(part), mutableListOf(operand))

    /**
     * The ChronoField is first mapped through DateTimePart.of, so the node shares the description
     * of the matching part.
     */
    constructor(chronoField: ChronoField, operand: IExpression) : this(DateTimePart.of(chronoField), operand)

    /**
     * The cast throws ClassCastException when given a description not created by this class.
     */
    constructor(description: IFunctionExpressionDescription, operand: IExpression)
            : this(description as DateTimePartFunctionDescription, mutableListOf(operand))

    var operand : IExpression
        get() = parameters[0]
        set(value){
            parameters[0] = value
        }

    private class DateTimePartFunctionDescription(
        val definition: DateTimePartFunction,
    ) : FunctionExpressionDescriptionBase() {

        override fun createBlank(): FunctionExpression = DateTimePartFunctionExpression(this)
    }

    companion object : IQueryNodeDescriptionProvider {

        private val DESCRIPTION_BY_PART =
            DateTimePart.values()
                .map { it to DateTimePartFunctionDescription(DateTimePartFunction(it)) }.toMap()

        /**
         * toMap keeps insertion order, so the list follows DateTimePart.values() order.
         */
        fun getDefinitions(): List<DateTimePartFunction> = DESCRIPTION_BY_PART.map { it.value.definition }.toList()

        fun descriptionOf(part : DateTimePart) : IFunctionExpressionDescription{
          return DESCRIPTION_BY_PART.getValue(part)
        }

        override val descriptions: Collection<IQueryNodeDescription>
            get() = DESCRIPTION_BY_PART.values
    }
}
