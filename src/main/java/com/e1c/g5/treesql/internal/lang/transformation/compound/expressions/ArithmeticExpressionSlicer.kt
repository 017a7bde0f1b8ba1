package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression

/**
 * Arithmetic works on values of one primitive type, so its result takes slot 0 only: the type id
 * part is the static type id of the result, and the value column is the same operation over the
 * same column of both operands.
 */
internal class ArithmeticExpressionSlicer(
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<ArithmeticExpression> {

    /**
     * target names the slot and essence of a single database column, and the result is the
     * expression for that one column. The callers ask once per essence they need.
     */
    override fun slice(node: ArithmeticExpression, target: SlotEssence): IExpression {
        // An arithmetic result is a scalar, so any other slot fails the require.
        require(target.slot == 0)
        // The type id column does not read the operand values. It is the result's static type id,
        // made NULL together with the operands.
        return if (target.essence.isTypeIdPart) {
            // The result is NULL whenever an operand is NULL, and so is its type id.
            nullableExpression(
                dbTypeCalculator,
                slicingFacade.dbTypeSystemContext,
                slicingFacade.generateStaticTypeIdExpression(node, target.essence),
                slicingFacade.getNullableMarker(node.first),
                slicingFacade.getNullableMarker(node.second),
            )
        } else {
            // A NULL operand has no column of the result's essence, so operands are generated
            // rather than sliced when they lack it.
            ArithmeticExpression(
                node.operation,
                slicingFacade.sliceOrGenValueExpression(node.first, target),
                slicingFacade.sliceOrGenValueExpression(node.second, target),
            )
        }
    }
}
