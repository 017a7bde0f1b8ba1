package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Keeps, for each parameter, the strongest bound registered for it.
 */
class ParameterCachingBoundContainer : IParameterCachingBoundContainer {
    private val mutableBounds = LinkedHashMap<ShortName, ParameterCachingBound>()

    val bounds: Map<ShortName, ParameterCachingBound>
        get() = mutableBounds

    override fun registerBound(name: ShortName, bound: ParameterCachingBound) {
        // A bound only grows, by the enum's declaration order. Example: NONE registered after
        // TYPE_DESCRIPTION keeps TYPE_DESCRIPTION.
        mutableBounds.merge(name, bound) { old, new -> maxOf(old, new) }
    }
}
