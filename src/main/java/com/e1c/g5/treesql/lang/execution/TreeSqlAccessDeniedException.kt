package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException

/**
 * The query uses a view in a way the user has no right to.
 */
class TreeSqlAccessDeniedException(position: TextPosition?, message: String) :
    TreeSqlValidationException(position, message)
