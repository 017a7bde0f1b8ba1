/*
 * Provides the syntax tree node for GetType calls. It reuses ValueTypeFunctionExpression's
 * structure but overrides description and definition so that the node reports GetTypeFunction.
 * Nodes built through the name-based constructor are flagged as extension calls.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

class GetTypeFunctionExpression private constructor() : ValueTypeFunctionExpression() {

    constructor(name: ShortName, parameters: MutableList<IExpression>) : this() {
        super.init(name, parameters)
        // Only this constructor path sets the flag. A blank instance from createBlank leaves
        // isExtensionCall at whatever the base class gives it.
        this.isExtensionCall = true
    }

    /**
     * Always produces two parameters: the operand and a boolean constant that carries
     * nullTypeIsNull.
     */
    constructor(operand: IExpression, nullTypeIsNull: Boolean, langAlias: LangAlias = LangAlias.DEFAULT) : this(
        GetTypeFunction.getName(langAlias),
        mutableListOf(operand, ConstantExpression.Description.bool(nullTypeIsNull))
    )

    override val description: IFunctionExpressionDescription get() = Description

    override val definition: TreeSqlFunction get() = GetTypeFunction

    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): GetTypeFunctionExpression = GetTypeFunctionExpression()
    }
}
