/*
 * Derives type hints from a query predicate: each part that pins an expression to a constant
 * value, or to or away from a value type, becomes a TypeHintTarget. Both entry points walk the
 * predicate tree by node kind. NOT flips an inverted flag that is carried down, and groups are
 * entered only where they act as a conjunction. Hints that hold where the predicate is true go to
 * currentHints, and hints that hold where a lone predicate is false go to nextHints. Both lists
 * are instance state that each call fills and then replaces, so overlapping calls on one instance
 * would mix their hints.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getNamedView
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.functions.ValueTypeFunctionExpression
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The constructor arguments resolve REFS table names to views and give the possible types of
 * expressions through typeCalculator.
 */
internal class PredicateAnalyzer(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
    private val viewProvider: IViewProvider,
    private val typeSystemContext: ITypeSystemContext,
    private val typeCalculator: ITypeCalculator
) {
    private val typeMap: PrimitiveTypeMap
        get() = typeSystemContext.typeMap
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() = typeSystemContext.typeMirrorRegistry

    /**
     * Hints valid wherever the analyzed predicate evaluates to true.
     */
    private var currentHints: MutableList<TypeHintTarget> = ArrayList()
    /**
     * Hints valid wherever the analyzed predicate evaluates to false; these are only added when
     * the failing part can be told apart, that is for a lone predicate rather than one operand of
     * a group.
     */
    private var nextHints: MutableList<TypeHintTarget> = ArrayList()

    /**
     * Starts at the root with isSinglePredicate true and no inversion; reset runs in finally, so
     * the next call starts empty even if analysis throws.
     */
    fun analyzeArbitrary(predicate: IExpression): PredicateAnalyzeResult {
        try {
            analyzeArbitraryInConjunction(predicate, true, false)
            return collectResults()
        } finally {
            reset()
        }
    }

    /**
     * Same as analyzeArbitrary for a comparison given as its operator and two operands instead of
     * a CompareExpression node.
     */
    fun analyzeCompare(
        operator: CompareOperator, first: IExpression, second: IExpression
    ): PredicateAnalyzeResult {
        try {
            analyzeCompareInConjunction(operator, first, second, true)
            return collectResults()
        } finally {
            reset()
        }
    }

    /**
     * New lists are assigned rather than the old ones cleared, because collectResults hands the
     * old lists to the returned result and clearing them would empty it.
     */
    private fun reset() {
        currentHints = ArrayList()
        nextHints = ArrayList()
    }

    private fun analyzeArbitraryInConjunction(
        predicate: IExpression, isSinglePredicate: Boolean, inverted: Boolean
    ) {
        // The when has no else branch, so any other kind of node adds no hints.
        when (predicate) {
            is CompareExpression -> {
                analyzeCompareInConjunction(
                    if (!inverted) predicate.operator else predicate.operator.invertedCompareOperator,
                    predicate.first, predicate.second, isSinglePredicate
                )
            }
            is RefsExpression -> {
                typeCalculator.getExpressionType(typeSystemContext, predicate)
                // The table named in REFS must resolve to an IReferenceView; any other view makes
                // this cast throw ClassCastException.
                val hostView =
                    viewProvider.getNamedView(
                        langAlias, namespaceContext, ownerName,
                        predicate.tableName, predicate.position
                    ) as IReferenceView
                val hostType: IReferenceType = hostView.referenceType
                val hostTypeMirror: TypeMirror = typeMirrorRegistry.getTypeMirror(hostType)
                // REFS is handled as the checked expression's type being equal to the table's
                // reference type, or not equal under NOT.
                analyzeTypesCompareInConjunction(
                    if (!inverted) CompareOperator.EQ else CompareOperator.EQ.invertedCompareOperator,
                    predicate.check, hostTypeMirror, isSinglePredicate
                )
            }
            is IsNullExpression -> {
                // IS NULL compares the operand's type with the null type, so x IS NULL restricts x
                // to null and x IS NOT NULL excludes null.
                val compareOperator = if (predicate.not) CompareOperator.NOT_EQ else CompareOperator.EQ
                analyzeTypesCompareInConjunction(
                    if (!inverted) compareOperator else compareOperator.invertedCompareOperator,
                    predicate.operand, typeMap.null_, isSinglePredicate
                )
            }
            is InListExpression -> {
                analyzeInListInConjunction(predicate, isSinglePredicate, inverted)
            }
            is LogicalMultiExpression -> {
                analyzeLogicalGroupInConjunction(predicate, inverted)
            }
            is LogicalNotExpression -> {
                // Double negation restores the original flag, so NOT NOT p is analyzed as p.
                analyzeArbitraryInConjunction(predicate.operand, isSinglePredicate, !inverted)
            }
        }
    }

    /**
     * Puts the constant on the right before analyzing: for 5 < x the constant is first, so the
     * operator is turned over and the case is analyzed as x > 5. If neither side is a constant,
     * nothing is recorded; if both are, the first is used as the constant.
     */
    private fun analyzeCompareInConjunction(
        operator: CompareOperator, first: IExpression, second: IExpression, isSinglePredicate: Boolean
    ) {
        val constOperand: ConstantExpression
        val otherOperand: IExpression
        val actualOperator: CompareOperator
        if (first is ConstantExpression) {
            constOperand = first
            otherOperand = second
            actualOperator = operator.turnedOverCompareOperator
        } else if (second is ConstantExpression) {
            constOperand = second
            otherOperand = first
            actualOperator = operator
        } else
            return

        // Comparing ValueType(x) with a type constant T becomes a type comparison on x itself, so
        // ValueType(x) = T restricts x to T.
        if (otherOperand is ValueTypeFunctionExpression
            && getTypeMirror(typeMap, constOperand.value) == typeMap.type
        ) {
            // value type of the operand compared with a type constant
            val operand = otherOperand.operand
            val type = constOperand.value as TypeMirror
            analyzeTypesCompareInConjunction(actualOperator, operand, type, isSinglePredicate)
            return
        }
        // Only equality gives an exact-value hint; every other operator, NOT_EQ included, adds
        // nothing here. Both expressions are deep-copied so the hint holds no nodes of the
        // analyzed tree.
        if (actualOperator == CompareOperator.EQ) {
            currentHints.add(
                TypeHintTarget(
                    otherOperand.deepCopyRaw(true) as IExpression,
                    typeCalculator.getExpressionType(typeSystemContext, otherOperand).types,
                    TypeHint.ExactValue(constOperand.deepCopyRaw(true) as ConstantExpression)
                )
            )
        }
    }

    // Operator after swapping the operands
    private val CompareOperator.turnedOverCompareOperator: CompareOperator
        get() = when (this) {
            CompareOperator.LESS_OR_EQ -> CompareOperator.GREATER_OR_EQ
            CompareOperator.LESS -> CompareOperator.GREATER
            CompareOperator.EQ -> CompareOperator.EQ
            CompareOperator.GREATER -> CompareOperator.LESS
            CompareOperator.GREATER_OR_EQ -> CompareOperator.LESS_OR_EQ
            CompareOperator.NOT_EQ -> CompareOperator.NOT_EQ
        }

    // Operator of the negated comparison
    private val CompareOperator.invertedCompareOperator: CompareOperator
        get() = when (this) {
            // For example, NOT (a <= b) is analyzed as a > b, and NOT (a = b) as a <> b.
            CompareOperator.LESS_OR_EQ -> CompareOperator.GREATER
            CompareOperator.LESS -> CompareOperator.GREATER_OR_EQ
            CompareOperator.EQ -> CompareOperator.NOT_EQ
            CompareOperator.GREATER -> CompareOperator.LESS_OR_EQ
            CompareOperator.GREATER_OR_EQ -> CompareOperator.LESS
            CompareOperator.NOT_EQ -> CompareOperator.EQ
        }

    private fun analyzeTypesCompareInConjunction(
        operator: CompareOperator, expression: IExpression, type: TypeMirror, isSinglePredicate: Boolean
    ) {
        // The set of types the expression can have, checked below to decide whether a type hint
        // carries information.
        val types = typeCalculator.getExpressionType(typeSystemContext, expression).types
        when (operator) {
            CompareOperator.EQ -> {
                currentHints.add(
                    TypeHintTarget(
                        expression.deepCopyRaw(true) as IExpression,
                        types,
                        TypeHint.RestrictedTypes(listOf(type))
                    )
                )
                // When a lone x = T fails, x is not T, which goes to nextHints; inside a group the
                // failing operand is unknown, so nothing is added there.
                if (isSinglePredicate && type in types) {
                    nextHints.add(
                        TypeHintTarget(
                            expression.deepCopyRaw(true) as IExpression,
                            types,
                            TypeHint.NotTypes(listOf(type))
                        )
                    )
                }
            }
            CompareOperator.NOT_EQ -> {
                // Excluding a type the expression can never have says nothing, so the hint is
                // added only when type is among the possible types.
                if (type in types) {
                    currentHints.add(
                        TypeHintTarget(
                            expression.deepCopyRaw(true) as IExpression,
                            types,
                            TypeHint.NotTypes(listOf(type))
                        )
                    )
                }
            }
            else -> {
                // not applied
            }
        }
    }

    /**
     * Only plain AND, or OR under NOT, is treated as a conjunction, since NOT (a OR b) equals NOT
     * a AND NOT b; in that case each operand is analyzed inverted. Any other combination returns
     * without hints, and operands never count as lone predicates.
     */
    private fun analyzeLogicalGroupInConjunction(group: LogicalMultiExpression, inverted: Boolean) {
        val operandInverted = (
            if (!inverted && group.operator == LogicalOperator.AND) {
                false
            } else if (inverted && group.operator == LogicalOperator.OR) {
                true
            } else
                return
        )
        for (predicate in group.operands) {
            analyzeArbitraryInConjunction(predicate, false, operandInverted)
        }
    }

    private fun analyzeInListInConjunction(predicate: InListExpression, isSinglePredicate: Boolean, inverted: Boolean) {
        // An empty list yields no hints.
        if (predicate.list.isEmpty()) return
        // Since the list is not empty, a null here means the list has two or more items.
        val singleItem = predicate.list.singleOrNull()
        if (singleItem == null) {
            val valueTypeCall = predicate.check
            // Multi-item lists are analyzed only when the checked value is ValueType(...) of some
            // operand.
            if (valueTypeCall !is ValueTypeFunctionExpression) return
            if (
                !predicate.list.all { it is ConstantExpression && getTypeMirror(typeMap, it.value) == typeMap.type }
            ) {
                // only lists of type constants are analyzed
                return
            }
            val operand = valueTypeCall.operand
            val types = typeCalculator.getExpressionType(typeSystemContext, operand).types
            val typeList: List<TypeMirror> =
                predicate.list.map { (it as ConstantExpression).value as TypeMirror }
            // NOT IN excludes all listed types, while IN restricts to them; when a single IN
            // predicate fails, the listed types are excluded for nextHints. An enclosing NOT
            // swaps the two.
            if (predicate.not != inverted) {
                // For example, ValueType(x) NOT IN (A, B) with no enclosing NOT gives true !=
                // false, so x gets NotTypes(A, B); under a NOT the same predicate takes the else
                // branch and restricts x to A and B.
                currentHints.add(
                    TypeHintTarget(operand.deepCopyRaw(true) as IExpression, types, TypeHint.NotTypes(typeList))
                )
            } else {
                currentHints.add(
                    TypeHintTarget(operand.deepCopyRaw(true) as IExpression, types, TypeHint.RestrictedTypes(typeList))
                )
                // As with equality, a lone IN that fails excludes the listed types afterwards.
                if (isSinglePredicate) {
                    nextHints.add(
                        TypeHintTarget(operand.deepCopyRaw(true) as IExpression, types, TypeHint.NotTypes(typeList))
                    )
                }
            }
            return
        }
        // A one-item list is handled as an equality (or inequality for NOT IN or an enclosing NOT)
        // with that item, e.g. x IN (c) as x = c.
        val operator = if (predicate.not != inverted) CompareOperator.NOT_EQ else CompareOperator.EQ
        // The item may be any expression; analyzeCompareInConjunction records nothing unless the
        // check or the item is a constant.
        analyzeCompareInConjunction(operator, predicate.check, singleItem, isSinglePredicate)
    }

    /**
     * The result holds the live lists themselves rather than copies.
     */
    private fun collectResults(): PredicateAnalyzeResult {
        return PredicateAnalyzeResult(currentHints, nextHints)
    }

}
