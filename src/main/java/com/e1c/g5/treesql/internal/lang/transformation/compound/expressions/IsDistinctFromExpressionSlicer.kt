/*
 * Slices an IS [NOT] DISTINCT FROM comparison into one over value tuples. When the target is the
 * result's type-id slot, it produces a static boolean type id. Otherwise the operands' domain
 * types are intersected and the matching essences are chosen. Both operands are then sliced into
 * tuples over that same essence list.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

class IsDistinctFromExpressionSlicer(
        private val typeCalculator: ITypeCalculator,
        private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<IsDistinctFromExpression> {

    override fun slice(node: IsDistinctFromExpression, target: SlotEssence): IExpression {
        val domainContext = slicingFacade.domainTypeSystemContext
        val typesMapping = domainContext.typesMapping
        val typeMap = domainContext.typeMirrorRegistry.typeMap

        // The result is always boolean, so its type id does not depend on the operands.
        if (target.essence.isTypeIdPart) return slicingFacade.generateStaticTypeIdExpression(typeMap.boolean, target.essence)
        if (DO_SLOW_CHECK) check(target.essence == typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence) { "" }

        val firstNode = node.first
        val secondNode = node.second

        // These flags are set only for IS NOT DISTINCT FROM with a field operand, and they are
        // passed on to getCommonEssences.
        val saveAllFirstEssences = node.not && firstNode is FieldExpression
        val saveAllSecondEssences = node.not && secondNode is FieldExpression

        val firstTypeDomain = typeCalculator.getExpressionType(domainContext, firstNode)
        val secondTypeDomain = typeCalculator.getExpressionType(domainContext, secondNode)

        // Null is dropped from the shared types: e.g. {Number, String, Null} against {String,
        // Null} leaves {String}.
        val commonTypes = (firstTypeDomain.typeSet intersect secondTypeDomain.typeSet) - typeMap.null_

        val firstEssences = typesMapping.getEssences(typeCalculator, firstNode, domainContext)
        val secondEssences = typesMapping.getEssences(typeCalculator, secondNode, domainContext)

        // With no shared non-null type, e.g. {Number} against {String}, only the type-id parts are
        // compared.
        val commonEssences = if (commonTypes.isEmpty()) listOf(typesMapping.essenceDescription.typeIdParts) else
            getCommonEssences(
                    typesMapping,
                    commonTypes,
                    firstEssences,
                    secondEssences,
                    saveAllFirstEssences,
                    saveAllSecondEssences
            )

        // Both sides use commonEssences, so the resulting tuples have matching element order.
        val firstExpressions = slicingFacade.sliceAsTupleNotSingle(firstNode, commonEssences)
        val secondExpressions = slicingFacade.sliceAsTupleNotSingle(secondNode, commonEssences)

        return IsDistinctFromExpression(firstExpressions, secondExpressions, node.not)
    }
}
