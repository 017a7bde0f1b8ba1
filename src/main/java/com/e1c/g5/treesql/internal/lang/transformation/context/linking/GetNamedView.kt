package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The plain form of [IViewProvider.getNamedView]: the table or view named [name] in [viewProvider].
 */
internal fun getNamedView(
    viewProvider: IViewProvider,
    langAlias: LangAlias,
    namespaceContext: INamespaceContext?,
    ownerName: QNames?,
    name: LongName,
    errorPosition: TextPosition?
): INamedView = viewProvider.getNamedView(langAlias, namespaceContext, ownerName, name, errorPosition)
