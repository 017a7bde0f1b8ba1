package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * For each slot, the essences needed to hold the values of the expression: the type of the
 * expression in [typeSystemContext] mapped by the types mapping.
 */
fun ITypesMapping.getEssences(
    typeCalculator: ITypeCalculator,
    expression: IExpression,
    typeSystemContext: ITypeSystemContext,
): List<Set<IDbFieldEssence>> =
    getEssences(typeCalculator.getExpressionType(typeSystemContext, expression))
