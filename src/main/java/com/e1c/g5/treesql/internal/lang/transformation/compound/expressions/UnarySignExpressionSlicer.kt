/*
 * Slices a unary sign expression, and only at slot 0. Type-id essences come from the operand's
 * static type. The value essence wraps the operand's slot-0 slice in a new expression with the
 * same sign.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression

internal class UnarySignExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<UnarySignExpression> {

    override fun slice(node: UnarySignExpression, target: SlotEssence): IExpression {
        // A unary sign result occupies one slot; any other slot throws IllegalArgumentException.
        require(target.slot == 0)

        if (target.essence.isTypeIdPart) {
            return slicingFacade.generateStaticTypeIdExpression(node.operand, target.essence)
        } else {
            return UnarySignExpression(node.sign, slicingFacade.sliceValueExpression(node.operand, target.essence.forSlot(0)))
        }
    }
}
