package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.nonExternalNodeSequence
import com.e1c.g5.treesql.internal.lang.computation.isConst

/**
 * True when at most one alternative can match any row: a CASE with a check operand, a single
 * alternative, or all predicates testing one shared subject against distinct-kind constants or
 * checks.
 */
fun CaseExpression.areAlternativesMutuallyExclusive(): Boolean {
    if (check != null) return true
    if (alternatives.size == 1) return true

    val predicatesSequence = alternatives.asSequence().map { it.predicate }
    val firstPredicate = predicatesSequence.first()

    if (firstPredicate is CompareExpression) {
        // Every predicate must be an equality of the same first operand against a constant, e.g. x
        // = 1, x = 2; any other operator or operand returns false.
        return predicatesSequence.all {
            (it is CompareExpression) &&
                    (it.operator == CompareOperator.EQ) &&
                    (it.first == firstPredicate.first) &&
                    isConst(it.second)
        }
    }

    if (firstPredicate is RefsExpression) {
        // All alternatives must be reference checks on the same checked expression.
        return predicatesSequence.all {
            (it is RefsExpression) &&
                    (it.check == firstPredicate.check)
        }
    }

    return false
}

/**
 * Clears cached type domains on every non-external expression so a later pass recomputes them.
 */
internal fun dropTypeDomains(startNode: IQueryNode) {
    nonExternalNodeSequence(startNode)
        .filterIsInstance<IExpression>()
        .forEach { it.typeDomain = null }
}

internal fun isNumericType(type: TypeMirror) = type is PrimitiveTypeMirror.Integer ||
        type is PrimitiveTypeMirror.Long ||
        type is PrimitiveTypeMirror.Decimal
