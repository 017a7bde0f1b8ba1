/*
 * Builds a query-tree node for GuardedValueFunction whose four parameters sit in a fixed order: a
 * predicate, a message string constant, a constant flag saying whether the message is JSON, and
 * the guarded value expression. The public constructor wraps msg and msgIsJson into
 * ConstantExpression nodes before passing the list to init. The typed properties then read and
 * write those slots by index. Description.createBlank uses the private constructor, which does not
 * call init.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class GuardedValueFunctionExpression private constructor() : SpecificFunctionExpressionBase(Description) {

    override val definition: GuardedValueFunction
        get() = GuardedValueFunction
    val hasSideEffectSelf: Boolean = true

    constructor(predicate: IExpression, msg: String, msgIsJson: Boolean, valueExpression: IExpression) : this() {
        val expressions: Array<out IExpression> = arrayOf(
            predicate,
            ConstantExpression.Description.stringConst(msg),
            ConstantExpression.Description.bool(msgIsJson),
            valueExpression
        )
        // The node is named after GuardedValueFunction's own name, and the spread copies the array
        // into a mutable list so the setters can replace slots in place.
        init(definition.name, mutableListOf(*expressions))
    }

    var condition: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }
    var msg: String
        get() = (parameters[1] as ConstantExpression).value as String
        set(value) { parameters[1] = ConstantExpression.Description.stringConst(value) }
    var msgIsJson: Boolean
        get() = (parameters[2] as ConstantExpression).value as Boolean
        set(value) { parameters[2] = ConstantExpression.Description.bool(value) }
    var valueExpression: IExpression
        get() = parameters[3]
        set(value) { parameters[3] = value }

    class Description internal constructor() : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = GuardedValueFunctionExpression()
    }

    companion object {
        @JvmField
        val Description = Description()
    }
}
