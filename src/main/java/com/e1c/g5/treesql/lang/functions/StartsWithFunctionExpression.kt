/*
 * Models a STARTS_WITH call whose parameter list always holds the source at index 0 and the
 * substring at index 1. Both public constructors end in init and set isExtensionCall. A node from
 * createBlank gets neither call. The source and substring setters overwrite those slots in place,
 * so callers that build the list themselves must keep that order.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

public class StartsWithFunctionExpression private constructor() :
    SpecificFunctionExpressionBase(Description) {

    public override val definition: TreeSqlFunction
        get() = StartsWithFunction

    /**
     * The name comes from StartsWithFunction.getName for the given alias. prepareParameters turns,
     * for example, (col, "ab") into [col, string constant "ab"].
     */
    public constructor(
        source: IExpression,
        substring: String,
        langAlias: LangAlias = LangAlias.DEFAULT
    ) :
        this(StartsWithFunction.getName(langAlias), Description.prepareParameters(source, substring))

    /**
     * The list is handed to init as given, so it must already be ordered source first, then
     * substring.
     */
    public constructor(
        name: ShortName,
        parameters: MutableList<IExpression>
    ) : this() {
        init(name, parameters)
        isExtensionCall = true
    }
    
    public var source: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * This is typed IExpression because slot 1 may hold any expression, although the convenience
     * constructor only ever stores a string constant there.
     */
    public var substring: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    public companion object Description : FunctionExpressionDescriptionBase() {

        override fun createBlank(): StartsWithFunctionExpression {
            // This returns a node that has no name, no parameters and no isExtensionCall flag.
            return StartsWithFunctionExpression()
        }

        private fun prepareParameters(
            source: IExpression,
            substring: String
        ): MutableList<IExpression> {
            return mutableListOf(
                source,
                ConstantExpression.Description.stringConst(substring)
            )
        }
    }
}
