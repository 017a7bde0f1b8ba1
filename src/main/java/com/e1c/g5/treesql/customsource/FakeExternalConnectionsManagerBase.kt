package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.lang.execution.external.ExternalViewInfo
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.types.IG5Type

/**
 * Used where no external connections exist: every view is in the main database, so no connection
 * id can reach the other members.
 */
object FakeExternalConnectionsManagerBase : IExternalConnectionsManagerBase {
    override fun getTypesMapping(id: Int): ITypesMapping = noConnection(id)

    override fun getTypeMirrorRegistry(id: Int): ITypeMirrorRegistry<IG5Type> = noConnection(id)

    override fun getSlicer(id: Int): IExternalExpressionSlicer = noConnection(id)

    /**
     * Null for every view, so every view counts as living in the main database.
     */
    override fun getExternalViewInfo(view: INamedView): ExternalViewInfo? = null

    /**
     * Returns Nothing, so one helper can be the body of each getter whatever that getter's return
     * type. Any id, zero included, throws.
     */
    private fun noConnection(id: Int): Nothing = throw IllegalArgumentException("Unknown external connection $id")
}
