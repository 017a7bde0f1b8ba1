/*
 * Decides whether a query node can be handed to the external connection with a given integer id. A
 * node is rejected if it is an expression whose computed type includes any type that the
 * connection's type mirror registry cannot mirror. It is also rejected if it is one of four
 * function expression kinds. Any other node is supported only when all of its children are.
 * Answers are memoized per node identity in a separate cache for each connection id, so one node
 * can be supported by one connection and rejected by another.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.IntMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.functions.AssertFunctionExpression
import com.e1c.g5.treesql.lang.functions.ContainsFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import java.util.IdentityHashMap

class NodeSupportHelper(private val functionRegistry: IFunctionRegistry,
    private val typeSystemContext: ITypeSystemContext,
    private val typeCalculator: ITypeCalculator,
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val namespaceContext: INamespaceContext) {

    /**
     * The outer key is the connection id. The inner maps compare nodes by identity, so two equal
     * but distinct nodes are cached separately.
     */
    private val allCaches: IntMap<IdentityHashMap<IQueryNode, Boolean>> = IntMap.empty()

    fun supports(id: Int, node: IQueryNode): Boolean {
        // One cache per external connection id
        val cache = allCaches.getOrPut(id) { IdentityHashMap() }
        // The connection's registry is fetched on every call, even when the answer for the node is
        // already cached.
        return supportsImpl(cache, externalConnectionsManager.getTypeMirrorRegistry(id), node)
    }

    private fun supportsImpl(cache: IdentityHashMap<IQueryNode, Boolean>, typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, node: IQueryNode): Boolean {
        val cachedValue = cache[node]
        if (cachedValue != null) {
            return cachedValue
        }

        // The type check applies to every expression and runs before the function-kind checks.
        // Because of the recursion in the last branch, one child with an unmirrored type makes all
        // of its ancestors false.
        val result = if (node is IExpression &&
            typeCalculator.getExpressionType(typeSystemContext, node).types.any { isUnsupported(typeMirrorRegistry, it) }) {
            // Statement is not supported due to use of some type that is not supported by the external connection
            false
        } else if (node is SubstringFunctionExpression) {
            // These functions are never delegated to the external connection
            false
        } else if (node is AssertFunctionExpression) {
            false
        } else if (node is GuardedValueFunctionExpression) {
            false
        } else if (node is ContainsFunctionExpression) {
            false
        } else {
            // Node is supported if and only if all children are supported
            getChildrenExceptInNodesProperty(node, emptySet())
                .all { supportsImpl(cache, typeMirrorRegistry, it) }
        }

        // Both true and false answers are cached, so a subtree that is reached again under the
        // same connection id is evaluated only once.
        cache[node] = result
        return result
    }

    private fun isUnsupported(typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, type: TypeMirror): Boolean {
        // The mirror is first mapped back to its host type through the query's own registry, then
        // looked up in the connection's registry; if that registry has no mirror for it, the type
        // is unsupported.
        val unmirroredType = typeSystemContext.typeMirrorRegistry.getHostType(type)
        return typeMirrorRegistry.findTypeMirror(unmirroredType) == null
    }
}
