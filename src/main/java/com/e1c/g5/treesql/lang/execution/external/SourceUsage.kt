/*
 * Keeps sources grouped by select level in a map sorted by level, so callers can get every source
 * at or above a given level.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import java.util.TreeMap

/**
 * Information about which [NamedFromListItem]s are used for each [SelectLevel]
 */
class SourceUsage(private val querySources: TreeMap<SelectLevel, out List<NamedFromListItem>>) {

    /**
     * This flattens all levels in ascending order and keeps a source that appears at more than one
     * level each time.
     */
    val allSources: Sequence<NamedFromListItem>
        get() = querySources.values.asSequence().flatMap { it.asSequence() }

    /**
     * tailMap includes minLevel itself, so with levels 1 and 2 present, asking for level 2 returns
     * only the level 2 sources.
     */
    fun getQuerySources(minLevel: SelectLevel): Set<NamedFromListItem> {
        return querySources.tailMap(minLevel).values.asSequence()
            .flatMap { it.asSequence() }
            .toSet()
    }
}
