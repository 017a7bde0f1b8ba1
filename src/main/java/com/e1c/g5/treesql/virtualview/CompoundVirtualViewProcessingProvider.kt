package com.e1c.g5.treesql.virtualview

import com.e1c.g5.datalayer.misc.LongName

/**
 * Asks [providers] in order; the first that knows a view gives its processing.
 */
class CompoundVirtualViewProcessingProvider(private val providers: List<IVirtualViewProcessingProvider>) :
    IVirtualViewProcessingProvider {
    /**
     * Later providers are not asked once one answers; an empty list or no match gives null.
     */
    override fun findProcessing(viewName: LongName): IVirtualViewProcessing? =
        providers.firstNotNullOfOrNull { it.findProcessing(viewName) }
}
