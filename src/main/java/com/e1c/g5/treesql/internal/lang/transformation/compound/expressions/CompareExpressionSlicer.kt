package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.checkStateSlow
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

class CompareExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<CompareExpression> {
    /**
     * Slices a comparison into the column set asked for by target: a type-id part gets the static
     * boolean type id, any other essence gets the comparison rebuilt over the matching columns of
     * both operands.
     */
    override fun slice(node: CompareExpression, target: SlotEssence): IExpression {
        val typeMirrorRegistry = slicingFacade.domainTypeSystemContext.typeMirrorRegistry
        // The type id of a comparison result is always boolean, so it depends on the operands only
        // through their nullability markers.
        return if (target.essence.isTypeIdPart) {
            nullableExpression(
                dbTypeCalculator,
                slicingFacade.dbTypeSystemContext,
                slicingFacade.generateStaticTypeIdExpression(
                    typeMirrorRegistry.typeMap.boolean,
                    target.essence,
                ),
                slicingFacade.getNullableMarker(node.first),
                slicingFacade.getNullableMarker(node.second),
            )
        } else {
            val typesMapping = slicingFacade.domainTypeSystemContext.typesMapping
            // A comparison yields only a boolean value, so any non-type-id target must be the
            // boolean mapping's essence.
            checkStateSlow { target.essence == typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence }
            sliceCompareLike(
                typeMirrorRegistry = typeMirrorRegistry,
                domainTypeCalculator = domainTypeCalculator,
                typesMapping = typesMapping,
                slicingFacade = slicingFacade,
                first = node.first,
                second = node.second,
                saveAllFirstEssences = node.operator != CompareOperator.NOT_EQ && node.first is FieldExpression,
                saveAllSecondEssences = node.operator != CompareOperator.NOT_EQ && node.second is FieldExpression,
            ) { first, second ->
                CompareExpression(node.operator, first, second, node.validateType)
            }
        }
    }
}
