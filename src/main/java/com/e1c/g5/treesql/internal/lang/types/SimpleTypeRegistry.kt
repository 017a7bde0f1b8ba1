/*
 * Indexes a fixed collection of types once, at construction: name lookups use a namespace-aware
 * registry keyed per language alias, and id lookups use a plain map.
 */
package com.e1c.g5.treesql.internal.lang.types

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.createNamespaceAwareRegistry
import com.e1c.g5.datalayer.types.ITypeRegistry
import com.e1c.g5.datalayer.types.asLong
import com.e1c.g5rt.types.IG5Type

class SimpleTypeRegistry(types: Collection<IG5Type>) : ITypeRegistry {
    private val byName = types.createNamespaceAwareRegistry { type, langAlias -> type.spec.qNames.asLong(langAlias) }
    /**
     * If two types share a uniqueId, associateBy keeps the later one; an unknown id makes findById
     * return null.
     */
    private val byId = types.associateBy { it.spec.uniqueId }

    override fun find(name: LongName): List<IG5Type> =
        byName.getValue(name)

    override fun findById(id: String): IG5Type? =
        byId[id]
}
