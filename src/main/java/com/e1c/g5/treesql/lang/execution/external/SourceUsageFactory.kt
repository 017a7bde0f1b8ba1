/*
 * Builds a SourceUsage by grouping the given sources under the select level recorded for each one
 * in the shared identity map.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import java.util.IdentityHashMap
import java.util.TreeMap

class SourceUsageFactory(private val selectLevels: IdentityHashMap<NamedFromListItem, SelectLevel>) {

    fun create(querySources: Collection<NamedFromListItem>): SourceUsage {
        // getValue throws if a source has no recorded level. Within a level, the sources keep
        // their input order.
        val sourcesBySelectLevels = querySources.asSequence()
            .groupByTo(TreeMap<SelectLevel, MutableList<NamedFromListItem>>()) { selectLevels.getValue(it) }

        return SourceUsage(sourcesBySelectLevels)
    }
}
