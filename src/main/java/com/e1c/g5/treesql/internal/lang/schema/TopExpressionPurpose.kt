package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName

internal sealed class TopExpressionPurpose {

    /**
     * Marks an expression computed as a regular field value, with no restriction on which fields
     * may use joins.
     */
    object ExpressionField : TopExpressionPurpose()
    /** Выражение для получения значения поля по умолчанию
     * @param fieldsWithTerminalValues - множество полей, в которых при обрабатываемом значении по умолчанию
     * надо рассматривать только тривиальные значения, т.е. константы, параметры и выражения из них,
     * но без join'ов */
    data class DefaultExpression(val fieldsWithTerminalValues: Set<ShortName>) : TopExpressionPurpose()

}
