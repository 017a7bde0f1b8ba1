/*
 * Builds a standalone statement of the form SELECT 1 FROM view alias WHERE predicate, which holds
 * a predicate in a full query around the table it refers to. The statement has a single union part
 * in ALLOWED restriction mode, with no DISTINCT, TOP or INTO. Its one select item is the number
 * constant 1 with no alias, and its from list holds only the named view under the given alias.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType

/**
 * SELECT 1 FROM [view] tableAliasName WHERE [predicate]
 */
internal fun preparePredicateContainer(view: LongName,
                                       tableAlias: ShortName,
                                       predicate: IExpression): SelectStatement {
    // The predicate is given as the WHERE of the only union part, so any field references in it
    // resolve against the single table alias. The union types list holds one DISTINCT entry.
    return SelectStatement(mutableListOf(UnionPart(
        restrictionMode = RestrictionMode.ALLOWED,
        distinct = false,
        top = null,
        selectList = mutableListOf<ISelectListItem>(
            ExpressionSelectListItem(
                expression = ConstantExpression.Description.number(1),
                alias = null)
        ),
        into = null,
        fromList = mutableListOf<IFromListItem>(NamedFromListItem(view, tableAlias, false)),
        where = predicate,
        mutableListOf(),
        null,
        mutableListOf()
    )),
        unionTypes = mutableListOf(UnionType.DISTINCT),
        mutableListOf(),
        null,
        null,
        mutableListOf()
    )
}
