package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.astprocessing.IPropertyWalkListener

/**
 * Keeps [typeSystemContext] switched to the type system of the part of the tree being walked. The
 * children of an [ExternalExpression] that goes to an external connection are walked with its
 * connection id entered; the children of one that comes back to the main type system are walked
 * with a null id entered. As in IsExternalNodeListener, the switch applies to the children of such
 * a node, not to the node itself.
 *
 * The external expressions above [startNode] are entered when the listener is made, and left when
 * the walk leaves [startNode], so the pushes and pops on the context stay paired once the walk is
 * complete.
 */
internal class TypeSystemContextListener(
    private val startNode: IQueryNode,
    private val typeSystemContext: ITypeSystemContext,
) : IPropertyWalkListener {
    /**
     * The external expressions whose property is being walked now, innermost last.
     */
    private val enteredNodes = ArrayList<IQueryNode>()

    /**
     * How many ids were entered for the ancestors of the start node.
     */
    private var ancestorsEntered = 0

    init {
        // Parents are read up to FakeNode and reversed, so the ids are pushed outermost first, as
        // a walk from the root would push them.
        generateSequence(startNode.parent) { it.parent }
            .takeWhile { it !== FakeNode }
            .toList()
            .asReversed()
            .filterIsInstance<ExternalExpression>()
            .forEach {
                // Ancestors are counted separately, because the property-leave events that would
                // pop them never come.
                typeSystemContext.addExternalConnectionId(it.targetConnectionId())
                ancestorsEntered++
            }
    }

    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Every property of an external expression gets its own push, matched by a pop when that
        // property is left.
        if (propertyOwner is ExternalExpression) {
            typeSystemContext.addExternalConnectionId(propertyOwner.targetConnectionId())
            enteredNodes.add(propertyOwner)
        }
    }

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Only the innermost entered node is popped. Leaving a property of any other node changes
        // nothing.
        if (enteredNodes.lastOrNull() === propertyOwner) {
            enteredNodes.removeAt(enteredNodes.lastIndex)
            typeSystemContext.popLastExternalConnectionId()
        }
    }

    override fun onLeaveNode(node: IQueryNode) {
        if (node === startNode) {
            // The walk is over: the ids entered for the ancestors are left in reverse order.
            repeat(ancestorsEntered) { typeSystemContext.popLastExternalConnectionId() }
            // This is reset so that leaving the start node again does not pop the ancestors twice.
            ancestorsEntered = 0
        }
    }

    /**
     * The connection the children of the node live in: the node's own connection for external code
     * fitted into the main type system, the main type system (null) otherwise.
     */
    private fun ExternalExpression.targetConnectionId(): Int? = if (externalToMain) id else null
}
