/*
 * AST node for a call that changes a date's time zone: it holds three argument expressions (the
 * date, the current zone and the new zone) in slots 0, 1 and 2 of the inherited parameters list.
 * The public constructor registers them through init under the name taken from
 * DbChangeTimeZoneFunction. The companion Description produces blank nodes through the private
 * constructor, which does not call init. The typed properties read and write those list slots
 * directly.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

/**
 * Смена часового пояса даты.
 */
class DbChangeTimeZoneFunctionExpression : SpecificFunctionExpressionBase {

    private constructor(description: Description) : super(description)

    constructor(
        operand: IExpression,
        currentTimeZone: IExpression,
        newTimeZone: IExpression
    ) : this(Description) {
        // The name comes from definition, and the order of this list fixes the indexes that the
        // properties below rely on.
        super.init(
            definition.name,
            mutableListOf(
                operand,
                currentTimeZone,
                newTimeZone
            )
        )
    }

    /**
     * A getter rather than a stored field, so definition already resolves inside the constructor
     * before init runs.
     */
    override val definition: TreeSqlFunction get() {
        return DbChangeTimeZoneFunction
    }

    /**
     * Дата.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // The setters replace a slot in place and rely on a list of at least three entries, as
            // the public constructor builds.
            parameters[0] = value
        }

    /**
     * Текущий часовой пояс.
     */
    var currentTimeZone: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    /**
     * Новый часовой пояс.
     */
    var newTimeZone: IExpression
        get() = parameters[2]
        set(value) {
            parameters[2] = value
        }

    /**
     * Описание функции [DbChangeTimeZoneFunctionExpression].
     */
    companion object Description : FunctionExpressionDescriptionBase() {

        /**
         * Builds the node through the private constructor, so no name or parameters are set here.
         */
        override fun createBlank(): FunctionExpression {
            return DbChangeTimeZoneFunctionExpression(this)
        }
    }
}
