package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

class StructureExpressionSlicer(
        private val dbTypeCalculator: ITypeCalculator,
        private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<StructureExpression> {

    override fun slice(node: StructureExpression, target: SlotEssence): IExpression = with(node) {
        // Only the first type id slot is filled with the structure's static type id; every other
        // slot is built from the field values by sliceStructure.
        if (target.essence.isTypeIdPart && target.slot == 0)
            slicingFacade.generateStaticTypeIdExpression(structureType, target.essence)
        else sliceStructure(dbTypeCalculator, slicingFacade.domainTypeSystemContext.typesMapping, slicingFacade, structureType, fieldValues, target)
    }
}
