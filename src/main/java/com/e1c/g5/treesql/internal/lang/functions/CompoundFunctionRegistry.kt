/*
 * Merges several function registries into one lookup. create returns a shared empty registry for
 * no parts, the part itself for exactly one, and a compound otherwise. The compound's find asks
 * every part in order and joins the non-empty answers in that order.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.misc.ShortName

internal class CompoundFunctionRegistry private constructor(private val parts: Collection<IFunctionRegistry>) : IFunctionRegistry {
    companion object {
        @JvmStatic
        fun create(parts: Collection<IFunctionRegistry>): IFunctionRegistry {
            if (parts.isEmpty()) {
                return EMPTY;
            }
            // singleOrNull gives null for two or more parts, so only a one-element collection is
            // returned without a wrapper.
            val singlePart = parts.singleOrNull()
            if (singlePart != null) {
                return singlePart;
            }

            return CompoundFunctionRegistry(parts);
        }

        private val EMPTY = SimpleFunctionRegistry(emptyList())
    }

    init {
        require(parts.isNotEmpty())
    }

    override fun find(name: ShortName, extension: Boolean): List<TreeSqlFunction> {
        var firstResult: List<TreeSqlFunction> = emptyList()
        var multipleResult: MutableList<TreeSqlFunction>? = null
        for (part in parts) {
            val partResult = part.find(name, extension)
            if (partResult.isEmpty()) {
                continue
            } else if (firstResult.isEmpty()) {
                firstResult = partResult
            } else {
                // The first non-empty list is copied, never mutated: parts answering [], [a], [b,
                // c] give [a], then a new list [a, b, c].
                if (multipleResult == null) {
                    multipleResult = java.util.ArrayList()
                    multipleResult.addAll(firstResult)
                }
                multipleResult.addAll(partResult)
            }
        }
        if (DO_SLOW_CHECK) {
            check(multipleResult == null || multipleResult.size > 1) { "" }
        }
        return multipleResult ?: firstResult
    }
}
