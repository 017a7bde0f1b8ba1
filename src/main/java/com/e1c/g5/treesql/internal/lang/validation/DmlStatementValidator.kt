/*
 * Resolves a statement's target table by its alias among the named leaf items of a FROM list.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.leafFromListSequence
import com.e1c.g5.treesql.internal.lang.messages

fun getTargetTable(fromList: List<IFromListItem>, alias: ShortName, errorPosition: TextPosition?): NamedFromListItem {
    return fromList.leafFromListSequence()
        .filterIsInstance<NamedFromListItem>()
        .singleOrNull { it.alias == alias } ?: throw TreeSqlValidationException(
            position = errorPosition,
            message = messages.query_table_not_found(alias)
        )
}
