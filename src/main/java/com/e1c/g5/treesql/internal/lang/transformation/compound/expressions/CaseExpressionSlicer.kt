package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Slices every branch value of a CASE into the target column and keeps the conditions as sliced
 * predicates. A CASE with a check value becomes a searched CASE, since a compound check is
 * compared with each alternative over several columns.
 */
internal class CaseExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<CaseExpression> {

    override fun slice(node: CaseExpression, target: SlotEssence): IExpression {
        val check = node.check
        // mapNotNull drops the alternatives that can never match and keeps the order of the rest.
        val alternatives = node.alternatives.mapNotNull { alternative ->
            val predicate = if (check == null) {
                slicingFacade.slicePredicateExpression(alternative.predicate)
            } else {
                sliceCheckPredicate(check, alternative.predicate) ?: return@mapNotNull null
            }
            // A branch whose value has no such column gets a generated value (a NULL or a static
            // type id) instead.
            CaseExpression.Alternative(predicate, slicingFacade.sliceOrGenValueExpression(alternative.value, target))
        }
        // ELSE is sliced into the same column as the branches. It is null when the CASE has no
        // ELSE.
        val elseValue = node.elseValue?.let { slicingFacade.sliceOrGenValueExpression(it, target) }
        // Every alternative was dropped as never matching: only the ELSE branch remains.
        if (alternatives.isEmpty()) return elseValue ?: ConstantExpression.Description.nullConst()
        // The check is null here: every predicate was already sliced against it.
        return CaseExpression(null, alternatives.toMutableList(), elseValue).also {
            // The flag is carried over unchanged to the new CASE.
            it.unreachableElse = node.unreachableElse
        }
    }

    /**
     * The condition `check = value` of a CASE with a check value, sliced as a predicate over copies
     * of both nodes; null when the two can never be equal because they share no non-null type.
     */
    private fun sliceCheckPredicate(check: IExpression, value: IExpression): IExpression? {
        val domainContext = slicingFacade.domainTypeSystemContext
        val checkTypes = domainTypeCalculator.getExpressionType(domainContext, check).typeSet
        val valueTypes = domainTypeCalculator.getExpressionType(domainContext, value).typeSet
        // For example, a check of types {Number, Null} and a value of {String, Null} share only
        // Null, so the branch is dropped; an empty intersection is dropped too.
        if ((checkTypes intersect valueTypes).all { it == domainContext.typeMap.null_ }) return null
        // Copies keep the original nodes in place. The check is copied into every condition, once
        // per alternative.
        val comparison = CompareExpression(
            CompareOperator.EQ,
            check.deepCopyRaw(true) as IExpression,
            value.deepCopyRaw(true) as IExpression
        )
        // The new comparison is given a domain type as a detached expression before it is sliced.
        return slicingFacade.slicePredicateExpression(slicingFacade.prepareDetachedDomainExpressionType(comparison))
    }
}
