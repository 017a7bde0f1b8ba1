/*
 * Contract for building the expression that yields a node's type id for a given database field
 * essence.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.treesql.ast.expressions.IExpression

interface ITypeIdExpressionGenerator {
    fun generate(node: IExpression, targetEssence: IDbFieldEssence): IExpression
}
