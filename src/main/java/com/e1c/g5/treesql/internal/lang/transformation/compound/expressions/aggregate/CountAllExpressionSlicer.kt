/*
 * Produces one slot of a sliced COUNT(*) expression. When the target essence is a type-id part,
 * the facade generates a static type-id expression for this node. Any other part gets a copy made
 * by deepCopyRaw(true), so the result never shares the original node.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.aggregate

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer

internal class CountAllExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<CountAllExpression> {
    override fun slice(node: CountAllExpression, target: SlotEssence): IExpression {
        return if (target.essence.isTypeIdPart) {
            slicingFacade.generateStaticTypeIdExpression(node, target.essence)
        } else {
            node.deepCopyRaw(true) as CountAllExpression
        }
    }
}
