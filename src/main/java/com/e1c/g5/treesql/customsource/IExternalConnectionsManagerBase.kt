package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.lang.execution.external.ExternalViewInfo
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.types.IG5Type

/**
 * The external connections a query may reach, by id: what compiling a query part for a connection
 * needs.
 */
interface IExternalConnectionsManagerBase {
    /**
     * Each getter takes a connection id. An implementation may throw for an id it does not know,
     * as the fake one does for every id.
     */
    fun getTypesMapping(id: Int): ITypesMapping

    fun getTypeMirrorRegistry(id: Int): ITypeMirrorRegistry<IG5Type>

    fun getSlicer(id: Int): IExternalExpressionSlicer

    /**
     * The connection that holds [view], or null when the view lives in the main database.
     */
    fun getExternalViewInfo(view: INamedView): ExternalViewInfo?
}
