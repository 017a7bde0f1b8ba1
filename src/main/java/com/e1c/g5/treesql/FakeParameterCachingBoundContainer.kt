package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Used where the compiled query is not cached: bounds are dropped.
 */
object FakeParameterCachingBoundContainer : IParameterCachingBoundContainer {
    /**
     * Nothing is kept, so repeated calls for one name have no effect.
     */
    override fun registerBound(name: ShortName, bound: ParameterCachingBound) {}
}
