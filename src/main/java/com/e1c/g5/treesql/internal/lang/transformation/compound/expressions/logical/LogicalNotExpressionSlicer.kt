package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.logical

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.notNullablePredicate

/**
 * NOT distinguishes a NULL operand from a false one: the sliced operand is inverted so that a NULL
 * operand gives true, so the result is never NULL and its type id is the static boolean one.
 */
internal class LogicalNotExpressionSlicer(
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<LogicalNotExpression> {

    /**
     * Only slot 0 and its type id or boolean column can be targets, as for AND and OR.
     */
    override fun slice(node: LogicalNotExpression, target: SlotEssence): IExpression {
        // A boolean is a scalar, so only slot 0 exists.
        require(target.slot == 0)
        val domainContext = slicingFacade.domainTypeSystemContext
        if (target.essence.isTypeIdPart) {
            // Unlike AND and OR there is no CASE guard here: the inverted predicate below is never
            // NULL, so its type id never needs to be NULL.
            return slicingFacade.generateStaticTypeIdExpression(domainContext.typeMap.boolean, target.essence)
        }
        // Outside the type id part, the only valid target is the column booleans map to.
        check(target.essence == domainContext.typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence) {
            "Logical expression can't be sliced into $target"
        }
        // The operand is typed in the db type system, since it is already sliced.
        return notNullablePredicate(
            dbTypeCalculator,
            slicingFacade.dbTypeSystemContext,
            slicingFacade.slicePredicateExpression(node.operand),
            invertedPredicate = true
        )
    }
}
