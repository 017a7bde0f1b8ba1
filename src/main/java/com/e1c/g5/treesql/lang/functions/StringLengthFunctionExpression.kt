/*
 * Models a LENGTH call with its single operand at parameter index 0. The public constructor
 * initializes the node with StringLengthFunction's name and sets isExtensionCall. createBlank
 * returns an uninitialized node with no name or parameters.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

public class StringLengthFunctionExpression private constructor() :
    SpecificFunctionExpressionBase(Description) {

    override val definition: StringLengthFunction
        get() = StringLengthFunction

    public constructor(
        value: IExpression
    ) :
        this() {
        init(definition.name, mutableListOf(value))
        isExtensionCall = true
    }

    public companion object Description : FunctionExpressionDescriptionBase() {

        override fun createBlank(): FunctionExpression {
            return StringLengthFunctionExpression()
        }
    }
}
