package com.e1c.g5.treesql.virtualview

import com.e1c.g5.datalayer.misc.LongName

/**
 * Gives the processing of each virtual view it knows.
 */
interface IVirtualViewProcessingProvider {
    /** The processing of the view [viewName], or null when this provider does not know it. */
    fun findProcessing(viewName: LongName): IVirtualViewProcessing?

    fun getProcessing(viewName: LongName): IVirtualViewProcessing =
        findProcessing(viewName) ?: throw IllegalArgumentException("No processing for virtual view $viewName")
}
