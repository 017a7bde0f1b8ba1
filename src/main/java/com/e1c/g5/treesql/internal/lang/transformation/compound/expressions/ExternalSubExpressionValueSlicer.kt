/*
 * Turns a reference to an external sub-expression into a slice naming one database column of it.
 * The facade slices and registers the sub-expression under a unique name, and equal name, slot and
 * essence triples reuse that name.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue

class ExternalSubExpressionValueSlicer(
    private val externalSubExpressions: Map<ShortName, ExternalSubExpression>,
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<ExternalSubExpressionValue> {

    /**
     * getValue throws when the name is missing from the map, and the cast fails on a
     * sub-expression that is not of the Domain kind.
     */
    override fun slice(node: ExternalSubExpressionValue, target: SlotEssence): IExpression {
        // the external sub-expression is expected to be in the domain type system
        val externalSubExpression = this.externalSubExpressions.getValue(node.name) as ExternalSubExpression.Domain
        return ExternalSubExpressionSlice(
            slicingFacade.getSlicedExternalSubExpressionName(node.name, externalSubExpression, target.slot, target.essence),
            target.slot,
            target.essence
        )
    }
}
