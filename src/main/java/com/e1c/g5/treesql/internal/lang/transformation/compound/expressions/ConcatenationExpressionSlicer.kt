/*
 * Splits a concatenation into one expression per target column. The type-id column is the
 * concatenation's static type id, nullable when either operand is. A value column concatenates
 * that same column sliced from each operand, in the original order.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression

class ConcatenationExpressionSlicer(
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<ConcatenationExpression> {
    override fun slice(node: ConcatenationExpression, target: SlotEssence): IExpression {
        // Only slot 0 is accepted; any other slot makes require throw IllegalArgumentException
        // before anything is sliced.
        require(target.slot == 0)
        return if (target.essence.isTypeIdPart) {
            nullableExpression(
                dbTypeCalculator,
                slicingFacade.dbTypeSystemContext,
                slicingFacade.generateStaticTypeIdExpression(node, target.essence),
                slicingFacade.getNullableMarker(node.first),
                slicingFacade.getNullableMarker(node.second),
            )
        } else {
            ConcatenationExpression(
                slicingFacade.sliceValueExpression(node.first, target),
                slicingFacade.sliceValueExpression(node.second, target),
            )
        }
    }
}
