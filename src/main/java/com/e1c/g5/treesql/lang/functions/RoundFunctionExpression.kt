/*
 * Models a ROUND call whose parameter list always holds the operand at index 0 and the scale, as a
 * numeric constant, at index 1. The public constructor builds that list, and the operand and scale
 * setters keep the layout by replacing those slots. createBlank makes an empty node through the
 * private single-argument constructor.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import java.math.BigDecimal

public class RoundFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {

    override val definition: RoundFunction
        get() = RoundFunction

    /**
     * The scale is wrapped as a numeric constant, so scale 2 becomes a constant node holding 2 in
     * slot 1.
     */
    public constructor(operand: IExpression, scale: Int) :
        this(Description, mutableListOf(operand, ConstantExpression.Description.number(scale)))

    private constructor(
        description: Description,
        parameters: MutableList<IExpression>
    ) :
        this(description) {
        // The name passed to init comes from definition, which is always RoundFunction.
        init(definition.name, parameters)
    }

    public var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    public var scale: Int
        get() {
            val expression = parameters[1]
            expression as ConstantExpression
            // This fails with ClassCastException if slot 1 is not a constant or holds a
            // non-BigDecimal value; toInt drops any fraction, so 2.7 reads back as 2.
            return (expression.value as BigDecimal).toInt()
        }
        set(value) {
            // The setter replaces the whole constant node rather than changing the old one.
            parameters[1] = ConstantExpression.Description.number(value)
        }

    public companion object Description : FunctionExpressionDescriptionBase() {

        override fun createBlank(): FunctionExpression {
            return RoundFunctionExpression(this)
        }
    }
}
