package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.lang.execution.ViewOperation

/**
 * Information about a view access.
 */
internal data class ViewAccessContext(
    val view: INamedView,
    val operation: ViewOperation,
    val errorPosition: TextPosition?,
)
