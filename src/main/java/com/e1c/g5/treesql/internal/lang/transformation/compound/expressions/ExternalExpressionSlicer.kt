/*
 * Slices an external expression by passing it to the slicer that the connections manager returns
 * for the node's connection id. Around that call, it switches the type system contexts of the
 * facade, in the direction the node's flag gives.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer

class ExternalExpressionSlicer(
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<ExternalExpression> {

    @Suppress("ComplexCondition")
    override fun slice(node: ExternalExpression, target: SlotEssence): IExpression {
        val externalSlicer = externalConnectionsManager.getSlicer(node.id)
        if (node.externalToMain) {
            // The switch into connection node.id is allowed only from the main system (null) or
            // from that same connection, so one external system never nests inside another.
            check(slicingFacade.domainTypeSystemContext.externalConnectionId == null ||
                slicingFacade.domainTypeSystemContext.externalConnectionId == node.id
            ) {
                "Can't change type system to ${node.id}. Already on external type system " +
                    "${slicingFacade.domainTypeSystemContext.externalConnectionId}"
            }
            return slicingFacade.withExternalConnectionId(node.id) {
                externalSlicer.fitMainTypeSystem(slicingFacade, node.externalExpression, target)
            }
        } else {
            // The way back to the main system is allowed only from this node's own external
            // system.
            check (slicingFacade.domainTypeSystemContext.externalConnectionId == node.id) {
                "Can't change type system to main. Expected external type system ${node.id}. Actual: ${slicingFacade.domainTypeSystemContext.externalConnectionId}"
            }
            // Pushing null makes the main type system current for the nested call; afterwards both
            // context stacks return to node.id, which the check above required.
            return slicingFacade.withExternalConnectionId(null) {
                externalSlicer.fitExternalTypeSystem(slicingFacade, node.externalExpression, target)
            }
        }
    }
}
