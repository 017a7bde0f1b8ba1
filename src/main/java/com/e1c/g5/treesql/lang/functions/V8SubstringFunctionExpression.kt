/*
 * Builds the syntax-tree node for the substring call, holding source, first and length at
 * parameter positions 0, 1 and 2. The properties assume the list has all three entries.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

class V8SubstringFunctionExpression : SpecificFunctionExpressionBase {
    private constructor() : super(Description)

    companion object Description : FunctionExpressionDescriptionBase() {
        // Creates a node with no name or parameters, to be filled in later.
        override fun createBlank(): V8SubstringFunctionExpression = V8SubstringFunctionExpression()
    }

    override val definition: TreeSqlFunction get() = V8SubstringFunction

    /**
     * Takes an explicit name, so any alias of the function name can be stored.
     */
    constructor(name: ShortName, parameters: MutableList<IExpression>) : this() {
        init(name, parameters)
    }

    constructor(
        source: IExpression,
        first: IExpression,
        length: IExpression,
        langAlias: LangAlias = LangAlias.DEFAULT
    ) : this(V8SubstringFunction.getName(langAlias), mutableListOf(source, first, length))

    /**
     * Getting or setting swaps the parameter node in place at index 0.
     */
    var source
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }
    var first
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }
    var length
        get() = parameters[2]
        set(value) {
            parameters[2] = value
        }
}
