/*
 * Slices an EXISTS check for one target essence. A type-id part gets a static type-id expression
 * for the node. Any other part gets a new EXISTS wrapped around the subquery as sliced by the
 * facade.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer

internal class ExistsExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<ExistsExpression> {
    override fun slice(node: ExistsExpression, target: SlotEssence):
            IExpression =
        if (target.essence.isTypeIdPart) {
            slicingFacade.generateStaticTypeIdExpression(node, target.essence)
        } else {
            // The subquery is sliced without column slicing info, because EXISTS tests only
            // whether rows exist, not what their columns hold.
            ExistsExpression(
                SelectExpressionFragment(
                    slicingFacade.sliceSelect(node.select.select)
                )
            )
        }

}
