/*
 * Slices a LIKE check, and only at slot 0. A type-id part gets the node's static type id. The
 * value part slices the checked operand as a string and builds a new LIKE with the same negation
 * flag.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer

class LikeExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<LikeExpression> {
    override fun slice(node: LikeExpression, target: SlotEssence):
            IExpression {
        // Any other slot makes require throw IllegalArgumentException.
        require(target.slot == 0)

        if (target.essence.isTypeIdPart) {
            return slicingFacade.generateStaticTypeIdExpression(node, target.essence)
        } else {
            val stringEssence = slicingFacade.domainTypeSystemContext.typesMapping.getMapping(PrimitiveTypeNature.String).essence
            // The checked value is sliced into slot 0 of the String primitive's essence. The
            // pattern and escape positions get NULL constants, because the pattern travels in
            // patternFragments instead.
            val result = LikeExpression(
                slicingFacade.sliceValueExpression(node.check, stringEssence.forSlot(0)),
                ConstantExpression.Description.nullConst(),
                ConstantExpression.Description.nullConst(),
                node.not
            )
            // checkNotNull throws IllegalStateException when the original node has no pattern
            // fragments.
            result.patternFragments = checkNotNull(node.patternFragments)
            return result
        }
    }
}
