/*
 * Slices a RestrictedTypesExpression by passing only its operand to the facade for the requested
 * slot. The type restriction wrapper itself does not appear in the sliced result.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression

class RestrictedTypesExpressionSlicer(
        private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<RestrictedTypesExpression> {

    override fun slice(node: RestrictedTypesExpression, target: SlotEssence): IExpression =
            slicingFacade.sliceValueExpression(node.operand, target)
}
