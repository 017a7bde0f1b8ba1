/*
 * Builds query tree nodes for calls to DurationConvertFunction, with exactly one operand held in
 * parameter slot 0. The companion makes one description, each holding a new
 * DurationConvertFunction, for every DurationPart when the class is first loaded. It also exposes
 * those descriptions to the node registry. A description both carries its function and creates
 * blank nodes through the private constructor. The public constructors look up or cast to such a
 * description and then call init with the function's name and a one-element parameter list.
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

class DurationConvertFunctionExpression
/**
 * This constructor only stores the description and leaves the parameters uninitialised;
 * createBlank uses it.
 */
private constructor(description: DurationConvertFunctionDescription)
    : SpecificFunctionExpressionBase(description) {

    // The cast holds because every constructor path receives a DurationConvertFunctionDescription.
    override val definition : DurationConvertFunction
        get() = (description as DurationConvertFunctionDescription).definition

    private constructor(description: DurationConvertFunctionDescription, parameters: MutableList<IExpression>)
            : this(description) {
        // definition is read from the description already stored by the primary constructor, so
        // the name is available before init runs.
        super.init(definition.name, parameters)
    }

    // getValue cannot fail here because the map holds an entry for every DurationPart value.
    constructor(part: DurationPart, operand: IExpression)
            : this(DESCRIPTION_BY_PART.getValue(part), mutableListOf(operand))

    // Passing a description of any other kind fails with ClassCastException.
    constructor(description: IFunctionExpressionDescription, operand: IExpression)
            : this(description as DurationConvertFunctionDescription, mutableListOf(operand))

    // Both accessors use index 0, so they assume init has already supplied at least one parameter.
    var operand: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }

    companion object : IQueryNodeDescriptionProvider {
        // One description per duration part
        private val DESCRIPTION_BY_PART =
                DurationPart.values().map {
                    Pair(it, DurationConvertFunctionDescription(DurationConvertFunction(it)))
                }.toMap()

        val definitions: List<DurationConvertFunction>
            get() = DESCRIPTION_BY_PART.map { it.value.definition }.toList()
        fun descriptionOf(part: DurationPart): IFunctionExpressionDescription = DESCRIPTION_BY_PART.getValue(part)

        override val descriptions: Collection<IQueryNodeDescription>
            get() = DESCRIPTION_BY_PART.values
    }

    private class DurationConvertFunctionDescription(val definition: DurationConvertFunction)
        : FunctionExpressionDescriptionBase() {
        /**
         * The node is created without parameters; its operand must be set up before it is read.
         */
        override fun createBlank(): FunctionExpression = DurationConvertFunctionExpression(this)
    }

}
