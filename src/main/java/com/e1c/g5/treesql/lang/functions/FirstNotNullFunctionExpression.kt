/*
 * Provides the syntax tree node for first-not-null calls. It links the node to
 * FirstNotNullFunction through definition, and its companion Description creates blank instances.
 * It can be built from an explicit name or from operands plus a language alias.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

class FirstNotNullFunctionExpression private constructor() : SpecificFunctionExpressionBase(Description) {

    /**
     * An alias over the inherited parameters list, so reading or assigning operands reads or
     * replaces parameters.
     */
    var operands: MutableList<IExpression>
        get() = this.parameters
        set(value) { this.parameters = value }

    constructor(name: ShortName, parameters: MutableList<IExpression>) : this() {
        super.init(name, parameters)
    }

    /**
     * Takes the call name from FirstNotNullFunction for the given language alias and then
     * delegates to the name-based constructor.
     */
    constructor(operands: MutableList<IExpression>, langAlias: LangAlias = LangAlias.DEFAULT) : this(
        FirstNotNullFunction.getName(langAlias),
        operands
    )

    override val definition: TreeSqlFunction get() = FirstNotNullFunction

    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FirstNotNullFunctionExpression = FirstNotNullFunctionExpression()
    }
}
