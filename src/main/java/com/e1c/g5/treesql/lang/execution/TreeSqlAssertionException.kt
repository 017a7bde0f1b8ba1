package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.internal.lang.messages

/**
 * An assertion in the query failed while it ran; [message] is the assertion's own text.
 */
class TreeSqlAssertionException(message: String, cause: Throwable?, position: TextPosition?) :
    TreeSqlExecutionException(messages.assertion_error(message), cause, position)
