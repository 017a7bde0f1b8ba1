package com.e1c.g5.treesql.ast.misc

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * deepCopyRaw returns plain IQueryNode; deepCopy and deepCopyChecked give a copy of the receiver's
 * type.
 */
interface IDeepCopyable {
    /**
     * A copy of the whole subtree, as a root, unsealed, with positions and parent links set.
     * Secondary data (types, links) is copied only when [withSecondaryData] is true.
     */
    fun deepCopyRaw(withSecondaryData: Boolean): IQueryNode
}
