/*
 * Splits functions into global and extension lookups; globals are keyed through a namespace-aware
 * registry by per-language name, while extensions are indexed under qualified and unqualified
 * forms of name and nameRu.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.createNamespaceAwareRegistry

class SimpleFunctionRegistry(sourceFunctions: Collection<TreeSqlFunction>) : IFunctionRegistry {
    private val globalByName = sourceFunctions
        .filter { !it.isExtension }
        .createNamespaceAwareRegistry { function, langAlias -> function.getName(langAlias) }
    private val extensionsByName = sourceFunctions
        .filter { it.isExtension }.flatMap {
            require(it.name.namespace.isNotEmpty()) { "${it.name} function has empty namespace" }
            // Four keys per extension let callers find it with or without its namespace; groupBy
            // keeps every function sharing a key.
            listOf(
                it.name to it,
                it.name.toUnqualified() to it,
                it.nameRu to it,
                it.nameRu.toUnqualified() to it
            )
        }.groupBy({ it.first }) { it.second }

    /**
     * An unknown name yields an empty list, never null.
     */
    override fun find(name: ShortName, extension: Boolean): List<TreeSqlFunction> =
        (if (extension) extensionsByName[name] else globalByName[name])
            ?: emptyList()
}
