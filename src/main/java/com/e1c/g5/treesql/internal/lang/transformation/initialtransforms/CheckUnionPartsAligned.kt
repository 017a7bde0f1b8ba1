/*
 * Rejects a select statement whose union parts select different numbers of fields, throwing a
 * validation error at the position of the first part that differs from the first one.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.internal.lang.messages

// Every union part must select as many fields as the first one
fun SelectStatement.checkUnionPartsAligned() {
    // first() needs at least one union part; an empty list throws NoSuchElementException instead
    // of a validation error.
    val firstSelectFieldsCount = unionParts.first().selectList.size

    // Starts at 1 because part 0 is the reference; with one part the range 1..0 is empty and
    // nothing is checked.
    for (index in 1..unionParts.lastIndex) {
        val unionPart = unionParts[index]
        if (unionPart.selectList.size != firstSelectFieldsCount) {
            throw TreeSqlValidationException(
                unionPart.position,
                messages.select_fields_count_differ_in_different_union_parts()
            )
        }
    }
}
