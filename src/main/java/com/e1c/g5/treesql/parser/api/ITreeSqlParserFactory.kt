package com.e1c.g5.treesql.parser.api

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Creates parsers. Each call gives a fresh parser, so no parser state is shared between uses.
 */
interface ITreeSqlParserFactory {
    /** [langAlias] is the language of the keywords in the parsed text. */
    fun create(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        namespaceContext: INamespaceContext,
        ownerName: QNames?,
        langAlias: LangAlias,
        suppressLogicalOrderByAndTop: Boolean,
        canUseBooleanFields: Boolean,
    ): ITreeSqlParser
}
