package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.logical

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * AND and OR yield a boolean in slot 0: the type id part is the static boolean type id, and the
 * value is the same operator over the sliced operand predicates.
 */
internal class LogicalMultiExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<LogicalMultiExpression> {

    /**
     * Only slot 0 and its type id or boolean column can be targets; any other target fails a
     * require or check below.
     */
    override fun slice(node: LogicalMultiExpression, target: SlotEssence): IExpression {
        // A boolean is a scalar, so only slot 0 exists.
        require(target.slot == 0)
        val domainContext = slicingFacade.domainTypeSystemContext
        if (target.essence.isTypeIdPart) {
            val typeId = slicingFacade.generateStaticTypeIdExpression(domainContext.typeMap.boolean, target.essence)
            // A result that can be NULL must give a NULL type id too, so the static id is taken only
            // while the sliced result itself is not NULL.
            return if (domainTypeCalculator.getExpressionType(domainContext, node).isNullable) {
                // The CASE test slices the operands again, so the type id column repeats the whole
                // condition.
                CaseExpression.Description.createSimple(IsNullExpression(sliceOperands(node), true), typeId, null)
            } else {
                typeId
            }
        }
        // Outside the type id part, the only valid target is the column booleans map to.
        check(target.essence == domainContext.typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence) {
            "Logical expression can't be sliced into $target"
        }
        return sliceOperands(node)
    }

    /**
     * Each operand is sliced as a predicate rather than into a column, so AND and OR combine
     * conditions directly and keep the node's operator.
     */
    private fun sliceOperands(node: LogicalMultiExpression): IExpression =
        LogicalMultiExpression.Description.create(
            node.operator,
            node.operands.map { slicingFacade.slicePredicateExpression(it) }
        )
}
