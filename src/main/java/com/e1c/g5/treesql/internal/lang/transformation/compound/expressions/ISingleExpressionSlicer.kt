/*
 * Contract for slicing one kind of expression node into the value for a single target SlotEssence.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.IExpression

interface ISingleExpressionSlicer<TExpression : IExpression> {
    fun slice(node: TExpression, target: SlotEssence): IExpression
}
