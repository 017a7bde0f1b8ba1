package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A whole statement of a query text: SELECT, a DML statement or a temp table statement.
 */
interface IStatement : IQueryNode
