/*
 * Represents a substring call as an AST node whose parameters list keeps the source at index 0,
 * the start at index 1 and an optional end at index 2. The properties read and write those slots
 * directly, so this order is what SubstringFunction's checks, type computation and evaluation rely
 * on. The public constructor stores integer positions as constant expressions and resolves the
 * function name for a language alias. The companion is the node's description and creates blank
 * instances.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

class SubstringFunctionExpression private constructor() :
    SpecificFunctionExpressionBase(Description) {
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank() = SubstringFunctionExpression()

        private fun prepareParameters(
            source: IExpression,
            beginPosition: Int,
            endPosition: Int?
        ): List<IExpression> {
            // Negative positions throw IllegalArgumentException before any node is built.
            require(beginPosition >= 0)
            require(endPosition == null || endPosition >= 0)

            val parameters = mutableListOf<IExpression>()

            parameters.add(source)
            parameters.add(ConstantExpression.Description.number(beginPosition))

            if (endPosition != null)
                parameters.add(ConstantExpression.Description.number(endPosition))

            return parameters
        }
    }

    override val definition: TreeSqlFunction get() = SubstringFunction

    internal constructor(name: ShortName, parameters: List<IExpression>) : this() {
        super.init(name, parameters)
        // Both constructors reach this one, so every node built this way is flagged as an
        // extension call.
        isExtensionCall = true
    }

    constructor(
        source: IExpression,
        beginPosition: Int,
        endPosition: Int? = null,
        langAlias: LangAlias = LangAlias.DEFAULT
    ) : this(
        SubstringFunction.getName(langAlias),
        Description.prepareParameters(
            source,
            beginPosition,
            endPosition
        )
    )

    var source: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    var beginPosition: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    var endPosition: IExpression?
        get() = if (parameters.size == 3) parameters[2] else null
        set(value) {
            // Setting works only while the node has two or three parameters. Null removes an
            // existing end, and a value is appended when there is no end yet or replaces the
            // current one.
            check(parameters.size in 2..3)

            when (value) {
                null -> if (parameters.size == 3) parameters.removeAt(2)
                else -> when (parameters.size) {
                    2 -> parameters.add(value)
                    else -> parameters[2] = value
                }
            }
        }

    val isEndPositionSet get() = parameters.size == 3
}
