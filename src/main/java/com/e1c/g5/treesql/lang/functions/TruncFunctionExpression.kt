/*
 * Builds the syntax-tree node for a Trunc call, whose two parameters are the operand and the digit
 * count. Typed properties read and write those two positions of the parameters list. The companion
 * Description creates blank nodes, and the public constructors build complete ones.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import java.math.BigDecimal

class TruncFunctionExpression : SpecificFunctionExpressionBase {

    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Creates a node with no parameters yet.
         */
        override fun createBlank(): FunctionExpression = TruncFunctionExpression(this)
    }

    override val definition: TruncFunction get() = TruncFunction

    private constructor(descriptionWithDefinition: Description) : super(descriptionWithDefinition)

    private constructor(descriptionWithDefinition: Description, parameters: MutableList<IExpression>)
            : this(descriptionWithDefinition) {
        // Sets the node's name from TruncFunction and stores the two parameters.
        this.init(definition.name, parameters)
    }

    constructor(operand: IExpression, digits: IExpression)
            : this(Description, mutableListOf(operand, digits))

    /**
     * Wraps an Int digit count as a numeric constant expression, matching the constant second
     * parameter.
     */
    constructor(operand: IExpression, digits: Int)
            : this(Description, mutableListOf(operand, ConstantExpression.Description.number(digits)))

    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    var digits: Int
        get() = ((parameters[1] as ConstantExpression).value as BigDecimal).intValueExact()
        set(value) {
            // Setting replaces the whole parameter node with a new numeric constant.
            parameters[1] = ConstantExpression.Description.number(value)
        }
}
