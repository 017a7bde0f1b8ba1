package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Collects the caching bound of each query parameter a compilation uses.
 */
interface IParameterCachingBoundContainer {
    /**
     * May be called many times for one name; the implementation decides how those bounds combine.
     */
    fun registerBound(name: ShortName, bound: ParameterCachingBound)
}
