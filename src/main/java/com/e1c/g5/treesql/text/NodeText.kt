@file:JvmName("NodeText")

package com.e1c.g5.treesql.text

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The plain-call form of [IQueryNode.getNodeText]. It has the same JVM signature as the extension,
 * so it lives in its own file.
 */
fun getNodeText(node: IQueryNode, textGeneratorFactory: (QueryStringBuilder) -> TextGenerator, langAlias: LangAlias): String =
    node.getNodeText(textGeneratorFactory, langAlias)
