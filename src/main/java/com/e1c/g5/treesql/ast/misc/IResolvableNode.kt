package com.e1c.g5.treesql.ast.misc

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A node whose meaning is worked out during transformation. [synthetic] marks a node made by the
 * library rather than written by the user, [resolved] one that needs no further resolution.
 */
interface IResolvableNode : IQueryNode {
    /**
     * Both flags can be set freely; asSynthetic sets only synthetic and leaves resolved as it is.
     */
    var synthetic: Boolean
    var resolved: Boolean
}
