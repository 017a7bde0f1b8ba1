/*
 * Renames a table alias inside an expression tree in place. Each field reference and leaf FROM
 * item that uses the source alias gets the target alias. Any other alias found in the expression
 * that the generator reports as already used gets a freshly generated one, so the expression
 * cannot clash with the aliases around it. The full replacement map is built first, then a single
 * pass over the nodes applies it.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.lightNodeIterator
import com.e1c.g5.treesql.ast.statements.ILeafFromListItem
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.collectTableAliases
import com.e1c.g5.treesql.internal.lang.transformation.rls.RENAMED_TABLE_ALIAS
import com.e1c.g5rt.utils.common.LangAlias

internal fun replaceTableAliases(
    tableAliasGenerator: TableAliasGenerator,
    langAlias: LangAlias,
    expression: IExpression,
    sourceAlias: ShortName,
    targetAlias: ShortName
) {
    val aliasReplacements = mutableMapOf(sourceAlias to targetAlias)
    collectTableAliases(expression).forEach {
        if (tableAliasGenerator.isUsedTableAlias(it)) {
            // getOrPut generates at most one new alias per distinct alias and never overwrites the
            // source-to-target entry placed in the map first.
            aliasReplacements.getOrPut(it) {
                tableAliasGenerator.generateTableAlias(RENAMED_TABLE_ALIAS, langAlias)
            }
        }
    }
    for (node in expression.lightNodeIterator()) {
        when (node) {
            is FieldExpression -> {
                aliasReplacements[node.tableAlias]?.let {
                    node.tableAlias = it
                }
            }
            is ILeafFromListItem -> {
                aliasReplacements[node.alias]?.let {
                    node.alias = it
                }
            }
        }
    }
}
