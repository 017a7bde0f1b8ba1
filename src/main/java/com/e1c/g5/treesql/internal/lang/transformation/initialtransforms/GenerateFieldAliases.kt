/*
 * Names the unnamed expression columns of a SELECT. Each such column of the first union part gets
 * a unique alias, built by getDesiredAlias and numbered against the aliases already in use. The
 * expression columns of all later union parts lose their aliases, so only the first part names the
 * result columns.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Сгенерировать альтернативные синонимы для AS
 */
fun SelectStatement.generateFieldAliases(alias: LangAlias) {
    val firstUnionPart = unionParts.first()
    val usedAliases = HashSet<ShortName>(firstUnionPart.selectList.size)
    // Explicit aliases are gathered before any alias is generated, so a generated name never
    // clashes with one written further down the list.
    for (selectListItem in firstUnionPart.selectList) {
        if (selectListItem !is ExpressionSelectListItem) continue
        val explicitAlias = selectListItem.alias ?: continue
        usedAliases.add(explicitAlias)
    }
    for (selectListItem in firstUnionPart.selectList) {
        if (selectListItem !is ExpressionSelectListItem) continue
        if (selectListItem.alias != null) continue
        selectListItem.alias = generateAlias(alias, usedAliases, selectListItem.expression)
    }
    // The first part is skipped; with a single union part the sublist is empty.
    for (unionPart in unionParts.let { it.subList(1, it.size) })
        for (selectListItem in unionPart.selectList)
            when (selectListItem) {
                is ExpressionSelectListItem -> selectListItem.alias = null
                else -> Unit // do nothing
            }
}

private fun generateAlias(langAlias: LangAlias, usedAliases: HashSet<ShortName>, expression: IExpression): ShortName {
    val desiredAlias = getDesiredAlias(expression, langAlias)

    // Try 1 keeps the desired alias unchanged, and later tries append the counter: if Name is
    // taken the result is Name2, then Name3.
    var i = 1
    while (true) {
        val actualAlias = when (i) {
            1 -> desiredAlias
            else -> ShortName.unqualified(desiredAlias.namePlain + i)
        }
        if (actualAlias !in usedAliases) {
            usedAliases.add(actualAlias)
            return actualAlias
        }
        i++
    }
}
