/*
 * Slices an IS NULL or IS NOT NULL check. A type-id part gets the static type id of boolean from
 * the domain type map. Any other part tests the operand's nullable marker with the same negation
 * flag, so the operand's value is never sliced.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer

internal class IsNullExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<IsNullExpression> {
    override fun slice(node: IsNullExpression, target: SlotEssence):
            IExpression =
        if (target.essence.isTypeIdPart) {
            slicingFacade.generateStaticTypeIdExpression(
                slicingFacade.domainTypeSystemContext.typeMap.boolean, target.essence
            )
        } else {
            IsNullExpression(slicingFacade.getNullableMarker(node.operand), node.not)
        }
}
