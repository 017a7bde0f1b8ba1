/*
 * Bundles the main-database backends and the external-connection manager, which TypeSystemContext
 * reads on every access instead of storing them itself.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5rt.types.IG5Type

/**
 * typesMapping may be null; TypeSystemContext then throws whenever the main mapping is requested.
 */
internal class TypeSystemContextDependencies(
    internal val typesMapping: ITypesMapping?,
    internal val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    internal val externalConnectionsManager: IExternalConnectionsManagerBase,
)
