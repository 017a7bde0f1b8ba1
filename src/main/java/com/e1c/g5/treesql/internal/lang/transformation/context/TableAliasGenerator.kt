package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/**
 * Default generated table alias term.
 */
val DEFAULT_GENERATED_TABLE_ALIAS: Term = Term.term("GT", "СТ")

/**
 * Generator of a table alias.
 */
internal class TableAliasGenerator(rootNode: IQueryNode) {

    /**
     * Set of used table aliases in the query.
     */
    private val usedTableAliases = collectTableAliases(rootNode)

    /**
     * Generate new table alias.
     *
     * @param desiredAliasTerm term for generate alias
     * @param langAlias language for desired alias
     * @return new not exists in query table alias
     */
    fun generateTableAlias(
        desiredAliasTerm: Term = DEFAULT_GENERATED_TABLE_ALIAS,
        langAlias: LangAlias
    ): ShortName {
        // The term is resolved in the requested language first, so the aliases it is checked
        // against are in that same language.
        val desiredAlias = desiredAliasTerm.inLang(langAlias).let(ShortName::unqualified)
        return generateTableAlias(desiredAlias)
    }

    /**
     * Generate new table alias.
     *
     * @param desiredAlias prefix for generate alias
     * @return new not exists in query table alias
     */
    private fun generateTableAlias(desiredAlias: ShortName): ShortName {
        // The first try uses the bare alias; later tries append 2, 3 and so on, for example GT,
        // GT2, GT3.
        var tableAliasIndex = 1
        while (true) {
            // TODO: Section of a code with mutable state (not thread safe). It mutate [usedTableAliases] filed.
            val newTableAlias = if (tableAliasIndex == 1) desiredAlias
            else ShortName.unqualified("${desiredAlias.namePlain}$tableAliasIndex")
            if (!usedTableAliases.contains(newTableAlias)) {
                // The returned alias is recorded right away, so a later call on the same generator
                // never hands it out again.
                usedTableAliases.add(newTableAlias)
                return newTableAlias
            }
            tableAliasIndex++
        }
    }

    /**
     * Check the alias is exists in the query.
     *
     * @param alias potential table alias
     * @return true if alias is occurs in the query
     */
    fun isUsedTableAlias(alias: ShortName): Boolean = usedTableAliases.contains(alias)
}
