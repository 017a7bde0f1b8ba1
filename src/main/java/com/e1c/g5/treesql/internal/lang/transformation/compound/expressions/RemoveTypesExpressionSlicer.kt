/*
 * Slices a RemoveTypesExpression by slicing only its operand into the requested slot through the
 * facade. The wrapper node itself does not appear in the sliced result.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression

class RemoveTypesExpressionSlicer(
        private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<RemoveTypesExpression> {

    override fun slice(node: RemoveTypesExpression, target: SlotEssence): IExpression =
            slicingFacade.sliceValueExpression(node.operand, target)
}
