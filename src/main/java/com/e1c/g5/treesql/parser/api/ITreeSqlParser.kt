package com.e1c.g5.treesql.parser.api

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Parses query text into query-tree nodes. The library does not parse: its callers hand in a
 * parser.
 */
interface ITreeSqlParser {
    /**
     * Parses a standalone expression, such as the text of an expression field. Syntax errors are
     * thrown as TreeSqlException.
     */
    fun parseExpression(text: String): IExpression
}
