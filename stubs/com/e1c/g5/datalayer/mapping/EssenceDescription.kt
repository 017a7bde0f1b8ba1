// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import java.util.Collections
import java.util.TreeSet

/**
 * All essences of a types mapping in their column order. Sets made by [valueHelper] iterate in that
 * order, so tuples built from them line up column by column.
 */
class EssenceDescription(
    val essences: List<IDbFieldEssence>,
    /**
     * The type id part that identifies the type of a value on its own.
     */
    val typeEssence: IDbFieldEssence,
) {
    private val order: Map<IDbFieldEssence, Int> = essences.withIndex().associate { it.value to it.index }

    init {
        require(order.size == essences.size) { "Duplicate essences in $essences" }
        require(typeEssence.isTypeIdPart && typeEssence in order) { "$typeEssence is not a type id part of $essences" }
    }

    val valueHelper = ValueHelper()

    val typeIdParts: Set<IDbFieldEssence> =
        Collections.unmodifiableSet(valueHelper.createSet().apply { essences.filterTo(this) { it.isTypeIdPart } })

    inner class ValueHelper {
        /**
         * An empty mutable set ordered by the column order; essences of other mappings go last, by
         * text id.
         */
        fun createSet(): MutableSet<IDbFieldEssence> =
            TreeSet(compareBy<IDbFieldEssence>({ order[it] ?: Int.MAX_VALUE }, { it.textId }))
    }
}
