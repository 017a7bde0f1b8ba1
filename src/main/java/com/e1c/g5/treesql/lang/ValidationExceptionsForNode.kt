@file:JvmName("ValidationExceptionsForNode")

package com.e1c.g5.treesql.lang

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.IQueryNode

/**
 * The plain-call form of [IQueryNode.createValidationException]: a validation error about [node],
 * at the node's position. It has the same JVM signature as the extension, so it lives in its own
 * file.
 */
fun createValidationException(node: IQueryNode, message: String): TreeSqlValidationException =
    node.createValidationException(message)
