/*
 * Stores the two IsNull arguments in parameters[0] and parameters[1] and exposes them as first and
 * second. The LangAlias constructor takes the node's name from IsNullFunction.getName, so the name
 * follows the chosen alias, LangAlias.DEFAULT when none is given. The protected no-argument
 * constructor skips init and is what Description.createBlank uses.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Узел дерева запроса функции замены NULL
 */
open class IsNullFunctionExpression protected constructor() : SpecificFunctionExpressionBase(Description) {
    override val definition: TreeSqlFunction
        get() = IsNullFunction

    /**
     * The caller-supplied name is passed to init unchecked, and the list is used as the node's
     * parameters.
     */
    constructor(name: ShortName, parameters: MutableList<IExpression>) : this() {
        init(name, parameters)
    }

    constructor(first: IExpression, second: IExpression, langAlias: LangAlias = LangAlias.DEFAULT) : this(
        IsNullFunction.getName(langAlias),
        mutableListOf(first, second)
    )

    var first: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }
    var second: IExpression
        get() = parameters[1]
        set(value) { parameters[1] = value }


    class Description internal constructor() : FunctionExpressionDescriptionBase() {
        override fun createBlank() = IsNullFunctionExpression()
    }

    companion object {
        @JvmField
        val Description = Description()
    }
}
