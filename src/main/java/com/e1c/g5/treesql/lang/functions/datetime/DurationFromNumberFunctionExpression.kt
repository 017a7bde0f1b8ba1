/*
 * Builds query tree nodes for calls to DurationFromNumberFunction, each holding its decimal
 * operand in parameter slot 0. When the class is first loaded, the companion creates one
 * description, with its own new function instance, for every DurationPart. These descriptions are
 * published through IQueryNodeDescriptionProvider. Each description creates blank nodes through
 * the private constructor. The public constructor picks the description by part and calls init
 * with the function name and a single operand.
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

class DurationFromNumberFunctionExpression
/**
 * This constructor stores only the description and supplies no parameters; createBlank relies on
 * it.
 */
private constructor(description: DurationFromNumberFunctionDescription)
    : SpecificFunctionExpressionBase(description) {

    // The cast cannot fail because only DurationFromNumberFunctionDescription reaches the primary
    // constructor.
    override val definition : DurationFromNumberFunction
        get() = (description as DurationFromNumberFunctionDescription).definition

    private constructor(description: DurationFromNumberFunctionDescription, parameters: MutableList<IExpression>)
            : this(description) {
        // The name comes from the definition, so the description must already be stored when init
        // runs.
        super.init(definition.name, parameters)
    }

    // The lookup always succeeds because the map covers every DurationPart value.
    constructor(part: DurationPart, operand: IExpression)
            : this(DESCRIPTION_BY_PART.getValue(part), mutableListOf(operand))

    // The operand is read and replaced in place at index 0, so a blank node needs its parameters
    // initialised first.
    var operand: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }

    companion object : IQueryNodeDescriptionProvider {
        // One description per duration part
        private val DESCRIPTION_BY_PART =
                DurationPart.values().map {
                    Pair(it, DurationFromNumberFunctionDescription(DurationFromNumberFunction(it)))
                }.toMap()

        val definitions: List<DurationFromNumberFunction>
            get() = DESCRIPTION_BY_PART.map { it.value.definition }.toList()
        fun descriptionOf(part: DurationPart): IFunctionExpressionDescription = DESCRIPTION_BY_PART.getValue(part)

        override val descriptions: Collection<IQueryNodeDescription>
            get() = DESCRIPTION_BY_PART.values
    }

    private class DurationFromNumberFunctionDescription(val definition: DurationFromNumberFunction)
        : FunctionExpressionDescriptionBase() {
        /**
         * The node starts with no parameters and relies on the caller to fill them.
         */
        override fun createBlank(): FunctionExpression = DurationFromNumberFunctionExpression(this)
    }

}
