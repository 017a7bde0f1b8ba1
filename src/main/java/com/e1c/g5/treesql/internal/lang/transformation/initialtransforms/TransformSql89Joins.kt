package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent

/**
 * SQL89-styled joins must be transformed to SQL92-styled joins.
 * Such a transformation must convert each pair of table reference to an inner join with an always-true condition.
 */
internal fun transformSql89Joins(fromList: MutableList<IFromListItem>) {
    // An empty or single-item list is already a valid SQL92 from list, so it is left untouched.
    if (fromList.size < 2) return

    var replacement = fromList.first()
    // Joins nest to the left, e.g. items a, b, c become ((a join b) join c), each with a true
    // condition.
    for (index in 1 until fromList.size) {
        val right = fromList[index].withoutParent()
        val joinCondition = ConstantExpression.Description.boolTrue()
            .withPosition(right.position)
        val join =
            JoinFromListItem(replacement.withoutParent(), right, JoinType.INNER, joinCondition)
                .withPosition(right.position)
        replacement = join
    }
    // The list always ends with exactly one item, the outermost join.
    fromList.clear()
    fromList += replacement.withoutParent()
}
