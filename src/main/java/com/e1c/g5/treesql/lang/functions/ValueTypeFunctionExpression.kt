/*
 * Gives the value-type function a typed AST node. The companion Description creates blank
 * instances, and the constructors fill in the function name and the parameter list. The operand
 * and nullTypeIsNull properties read and write parameter slots 0 and 1 of that list.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Выражение функции типа значения.
 */
open class ValueTypeFunctionExpression protected constructor(
) : SpecificFunctionExpressionBase(Description) {

    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank() = ValueTypeFunctionExpression()
    }

    constructor(name: ShortName, parameters: MutableList<IExpression>) : this() {
        super.init(name, parameters)
    }

    /**
     * This constructor always stores the flag as an explicit Boolean constant in the second slot,
     * so the node always has two parameters, even when the flag is false.
     */
    constructor(
        operand: IExpression,
        nullTypeIsNull : Boolean,
        langAlias: LangAlias = LangAlias.DEFAULT
    ) : this(
        ValueTypeFunction.getName(langAlias),
        mutableListOf<IExpression>(operand, ConstantExpression.Description.bool(nullTypeIsNull))
    )

    override val definition: TreeSqlFunction
        get() = ValueTypeFunction

    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Reads through the shared extension, so a second parameter that is not a Boolean constant
     * reads as false.
     */
    var nullTypeIsNull: Boolean
        get() = (this as FunctionExpression).nullTypeIsNull()
        set(value) {
            val parameterValue = ConstantExpression.Description.bool(value)
            // Appends the flag when only the operand is present, otherwise overwrites it. The slot
            // is never removed, so setting false leaves an explicit false constant.
            if (parameters.size == 1) {
                parameters.add(parameterValue)
            } else {
                parameters[1] = parameterValue
            }
        }
}
