/*
 * Builds expression trees that add NULL handling around a source expression. The two
 * nullableExpression overloads make the source collapse to NULL when nullable markers are NULL,
 * and notNullablePredicate turns a possibly-NULL boolean predicate into a strictly true-or-false
 * one. Each decision is made from types that the type calculator computes in the given type system
 * context.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

internal fun nullableExpression(
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    sourceExpression: IExpression,
    nullableMarkers: Sequence<IExpression>
): IExpression {
    // Kotlin sequences are lazy, so this filter, and its type calculations, run again on each
    // later pass (none, firstOrNull, map).
    val nullables = nullableMarkers.filter {
        typeCalculator.getExpressionType(typeSystemContext, it).isNullable
    }
    // No nullable marker, including an empty marker list, leaves the source unwrapped.
    if (nullables.none()) return sourceExpression

    // A marker of the pure NULL type makes the whole result NULL
    val nullConstExpr = nullables.firstOrNull {
        val type = typeCalculator.getExpressionType(typeSystemContext, it)
        // Only a type set whose single member is Null matches; Null mixed with other types does
        // not.
        type.types.singleOrNull() is PrimitiveTypeMirror.Null
    }
    return if (nullConstExpr != null) {
        // A copy is returned so the result does not share nodes with the marker's own tree.
        nullConstExpr.deepCopy()
    } else if (typeCalculator.getExpressionType(typeSystemContext, sourceExpression).types.singleOrNull() is PrimitiveTypeMirror.Null) {
        // A source of the pure NULL type is NULL already.
        sourceExpression
    } else {
        // The condition is an AND of IsNullExpression checks, built with the flag true, over
        // copies of every nullable marker; it selects the source, otherwise null.
        CaseExpression.Description.createSimple(
            LogicalMultiExpression.Description.create(
                operator = LogicalOperator.AND,
                operands = nullables
                    .map { IsNullExpression(it.deepCopy(), true) }
                    .toMutableList()
            ),
            sourceExpression,
            null
        )
    }
}

/**
 * Forwards to the sequence overload so both share one implementation.
 */
internal fun nullableExpression(
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    sourceExpression: IExpression,
    vararg nullableMarkers: IExpression
): IExpression = nullableExpression(
    typeCalculator = typeCalculator,
    typeSystemContext = typeSystemContext,
    sourceExpression = sourceExpression,
    nullableMarkers = nullableMarkers.asSequence()
)

internal fun notNullablePredicate(typeCalculator: ITypeCalculator, typeSystemContext: ITypeSystemContext, sourcePredicate: IExpression, invertedPredicate: Boolean = false): IExpression {
    val predMirror = typeCalculator.getExpressionType(typeSystemContext, sourcePredicate)
    // A predicate that cannot be NULL needs no CASE; it is only detached before being wrapped in
    // NOT.
    if (!predMirror.isNullable) return if (invertedPredicate) LogicalNotExpression(sourcePredicate.withoutParent()) else sourcePredicate
    // Throws IllegalArgumentException unless the non-Null part of the type is exactly one Boolean.
    require(predMirror.types.filterNot { it is PrimitiveTypeMirror.Null }.singleOrNull() is PrimitiveTypeMirror.Boolean)
    val trueConst = if (invertedPredicate) ConstantExpression.Description.boolFalse() else ConstantExpression.Description.boolTrue()
    val falseConst = if (invertedPredicate) ConstantExpression.Description.boolTrue() else ConstantExpression.Description.boolFalse()
    // A NULL predicate takes the else branch: with invertedPredicate false it yields false, with
    // true it yields true.
    return CaseExpression.Description.createSimple(sourcePredicate.withoutParent(), trueConst, falseConst)
}
