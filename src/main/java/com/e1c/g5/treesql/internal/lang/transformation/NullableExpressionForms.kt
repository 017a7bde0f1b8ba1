package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

// These forms live apart from Utils.kt: the extension form has the same JVM signature as the
// vararg form there.

/**
 * Returns [trueExpression], made NULL whenever any nullable marker is NULL; the markers are typed
 * in [dbTypeSystemContext] by this calculator.
 */
internal fun ITypeCalculator.nullableExpression(
    dbTypeSystemContext: ITypeSystemContext,
    trueExpression: IExpression,
    vararg nullableMarkers: IExpression
): IExpression = nullableExpression(
    typeCalculator = this,
    typeSystemContext = dbTypeSystemContext,
    sourceExpression = trueExpression,
    nullableMarkers = nullableMarkers.asSequence()
)

/**
 * Returns [expression], made NULL whenever the single nullable marker [slot] is NULL.
 */
internal fun nullableExpression(
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    expression: IExpression,
    slot: IExpression
): IExpression = nullableExpression(
    typeCalculator = typeCalculator,
    typeSystemContext = typeSystemContext,
    sourceExpression = expression,
    nullableMarkers = sequenceOf(slot)
)
