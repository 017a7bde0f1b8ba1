/*
 * AST node for a duration-part call with a single operand. The companion builds one description
 * per DurationPart value, each wrapping its own DurationPartFunction, and exposes them as the node
 * descriptions. descriptionOf and the part-based constructor both read that table, so every node
 * for a part shares one description and definition. The public constructors pass through the
 * private one that calls init with the definition's name and the operand list.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class DurationPartFunctionExpression private constructor(
    description: DurationPartFunctionDescription
) : SpecificFunctionExpressionBase(description) {

    /**
     * The cast holds because every constructor takes or casts to DurationPartFunctionDescription;
     * the public constructor taking a general description throws ClassCastException for any other
     * kind.
     */
    override val definition: DurationPartFunction get() = (description as DurationPartFunctionDescription).definition

    private constructor(description: DurationPartFunctionDescription, parameters: List<IExpression>) : this(description) {
        // init runs after the primary constructor has set the description, so definition.name is
        // already reachable here.
        init(definition.name, parameters)
    }

    constructor(part: DurationPart, operand: IExpression) : this(DESCRIPTION_BY_PART.getValue(part), mutableListOf(operand))
    constructor(description: IFunctionExpressionDescription, operand: IExpression) : this(description as DurationPartFunctionDescription, mutableListOf(operand))

    /**
     * operand is a view of parameters[0]; assigning it replaces the first parameter in place
     * rather than storing a separate field.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    companion object : IQueryNodeDescriptionProvider {
        /**
         * Built once when the companion initializes; since it maps every DurationPart value,
         * getValue in the lookups cannot miss.
         */
        private val DESCRIPTION_BY_PART = DurationPart.values().map { it to DurationPartFunctionDescription(DurationPartFunction(it)) }.toMap()

        /**
         * Each access builds a new list from the table.
         */
        val definitions: List<DurationPartFunction> get() = DESCRIPTION_BY_PART.map { it.value.definition }.toList()
        fun descriptionOf(part: DurationPart): IFunctionExpressionDescription = DESCRIPTION_BY_PART.getValue(part)

        override val descriptions: Collection<IQueryNodeDescription>  get() = DESCRIPTION_BY_PART.values

    }

    private class DurationPartFunctionDescription(val definition: DurationPartFunction) : FunctionExpressionDescriptionBase() {
        /**
         * Creates a node through the primary constructor only, so init is not called for it here.
         */
        override fun createBlank(): FunctionExpression = DurationPartFunctionExpression(this)
    }
}
