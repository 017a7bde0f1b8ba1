/*
 * Slices an aggregate with one operand into the expression for a single target essence at slot 0.
 * The facade's type mapping, driven by the domain type calculator, says which essences the operand
 * splits into. MIN or MAX over an operand with more than one essence is passed to the subclass's
 * sliceCompoundMinMax. Every other case rebuilds the same aggregate around a new operand: COUNT
 * uses the operand's nullable marker, and the other functions use the operand sliced for the
 * target.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.aggregate

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

abstract class UnaryAggregateExpressionSlicer(
    protected val domainTypeCalculator: ITypeCalculator,
    protected val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<UnaryAggregateExpression> {

    /**
     * Called only from slice, and only for MIN or MAX when the operand maps to more than one
     * essence.
     */
    abstract fun sliceCompoundMinMax(node: UnaryAggregateExpression, targetEssence: IDbFieldEssence): IExpression

    override fun slice(node: UnaryAggregateExpression, target: SlotEssence): IExpression {
        // Any slot other than 0 makes require throw IllegalArgumentException.
        require(target.slot == 0)
        val typesMapping = slicingFacade.domainTypeSystemContext.typesMapping
        // The call to single() throws unless getEssences returns exactly one essence list for the
        // operand.
        val operandEssences = typesMapping.getEssences(
            domainTypeCalculator, node.operand, slicingFacade.domainTypeSystemContext
        ).single()
        // For example, MAX over an operand with two essences goes to sliceCompoundMinMax. MAX over
        // one essence, or SUM over any number, falls through to the plain rebuild.
        if (node.function in setOf(UnaryAggregateFunction.MIN, UnaryAggregateFunction.MAX) && operandEssences.size > 1) {
            // Minimum and maximum of tuples are performed as pairs of compound aggregates (like Map & Reduce)
            return sliceCompoundMinMax(node, target.essence)
        } else {
            val aggregateOperand = if (node.function == UnaryAggregateFunction.COUNT) {
                // Constant values should be counted as non-empty (not null) on COUNT,
                // so extracting unsliced nullable markers of the operand.
                slicingFacade.getNullableMarker(node.operand)
            } else {
                slicingFacade.sliceValueExpression(node.operand, target)
            }
            // The function and the distinct flag are carried over unchanged, so COUNT(DISTINCT x)
            // stays distinct over the marker.
            return UnaryAggregateExpression(node.function, aggregateOperand, node.distinct)
        }
    }
}
