package com.e1c.g5.treesql.lang

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A validation error about this node: the exception carries the node's position, so the message
 * shown to the caller points at the place in the query text. The caller throws it.
 */
fun IQueryNode.createValidationException(message: String): TreeSqlValidationException =
    TreeSqlValidationException(position, message)
