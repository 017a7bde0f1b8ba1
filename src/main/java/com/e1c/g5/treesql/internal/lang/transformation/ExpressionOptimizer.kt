package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.nonExternalNodeSequence
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.astprocessing.IsExternalNodeListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.computation.isConst
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.transformation.context.getFunction
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator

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
                    it.second.isConst()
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

/**
 * Simplifies the expressions of a typed statement without changing its result: logical operations
 * over known truth values are folded, CASE alternatives that can never or must always match are
 * cut off, a CASE compared with a constant in a filter becomes a condition on its predicates, a
 * cast to the very type of its operand is dropped, and functions apply their own rewrites. The
 * parts of the tree that run on an external connection are left alone. Changed trees lose their
 * cached types, so they are computed again afterwards.
 */
class ExpressionOptimizer internal constructor(
    private val collator: Collator,
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val functionRegistry: IFunctionRegistry,
    private val typeSystemContext: ITypeSystemContext,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val tableLinker: TableLinker,
    private val typeCalculator: ITypeCalculator,
    private val constComputer: IConstComputer
) {
    /** Set when an expression is simplified in place rather than replaced. */
    private var changedInPlace = false

    /**
     * Optimizes every expression under [startNode], children before their parents.
     */
    fun optimize(startNode: IQueryNode) {
        var changed = false
        changedInPlace = false
        val externalNodeListener = IsExternalNodeListener(startNode)
        val iterator = startNode.nodeIterator(reverse = true, listeners = listOf(externalNodeListener))
        while (iterator.hasNext()) {
            val node = iterator.next() as? IExpression ?: continue
            if (externalNodeListener.isNodeExternal) continue
            val replacement = optimizeExpression(node)
            if (replacement !== node) {
                iterator.replace(replacement.withPosition(replacement.position ?: node.position))
                changed = true
            }
        }
        if (changed || changedInPlace) {
            dropTypeDomains(startNode)
        }
    }

    private fun optimizeExpression(node: IExpression): IExpression = when (node) {
        is LogicalNotExpression -> optimizeNot(node)
        is LogicalMultiExpression -> optimizeLogicalMulti(node)
        is CaseExpression -> optimizeCase(node)
        is CompareExpression -> optimizeCaseCompare(node) ?: foldPredicate(node)
        is CastExpression -> optimizeCast(node)
        is FunctionExpression -> functionRegistry.getFunction(namespaceContext, langAlias, node)
            .optimize(typeCalculator, typeSystemContext, node) ?: node
        else -> if (node.description.nature == ExpressionNature.PREDICATE) foldPredicate(node) else node
    }

    /**
     * A predicate over constants only is replaced by its truth value.
     */
    private fun foldPredicate(node: IExpression): IExpression {
        if (node is ConstantExpression || !node.isConst()) return node
        if (node.nodeSequence().any { it is ParameterExpression }) return node
        val result = constComputer.compute(node, false) as? ComputationResult.Computed ?: return node
        val value = result.result
        if (value != null && value !is Boolean) return node
        return ConstantExpression.Description.arbitrary(value)
    }

    private fun optimizeNot(node: LogicalNotExpression): IExpression {
        val operand = node.operand
        return when {
            operand.isBooleanConstant(true) -> ConstantExpression.Description.boolFalse()
            operand.isBooleanConstant(false) -> ConstantExpression.Description.boolTrue()
            // NOT NOT x is x
            operand is LogicalNotExpression -> operand.operand.withoutParent()
            else -> node
        }
    }

    /**
     * Nested operations of the same kind are flattened, neutral operands are dropped and an
     * absorbing operand decides the whole operation.
     */
    private fun optimizeLogicalMulti(node: LogicalMultiExpression): IExpression {
        val neutral = node.operator == LogicalOperator.AND
        var index = 0
        while (index < node.operands.size) {
            val operand = node.operands[index]
            when {
                operand is LogicalMultiExpression && operand.operator == node.operator -> {
                    val nested = operand.operands.toList()
                    node.operands.removeAt(index)
                    nested.forEach { it.withoutParent() }
                    node.operands.addAll(index, nested)
                    changedInPlace = true
                }
                operand.isBooleanConstant(!neutral) -> return ConstantExpression.Description.bool(!neutral)
                operand.isBooleanConstant(neutral) -> {
                    node.operands.removeAt(index)
                    changedInPlace = true
                }
                else -> index++
            }
        }
        return when (node.operands.size) {
            0 -> ConstantExpression.Description.bool(neutral)
            1 -> node.operands.single().withoutParent()
            else -> node
        }
    }

    /**
     * Alternatives whose condition is known to be false are dropped; one known to be true becomes
     * the ELSE value together with everything after it. A CASE left without alternatives is its ELSE
     * value.
     */
    private fun optimizeCase(node: CaseExpression): IExpression {
        if (node.check != null) return node
        var index = 0
        while (index < node.alternatives.size) {
            val predicate = node.alternatives[index].predicate
            when {
                predicate.isBooleanConstant(false) || predicate.isNullConstant() -> {
                    node.alternatives.removeAt(index)
                    changedInPlace = true
                }
                predicate.isBooleanConstant(true) -> {
                    val value = node.alternatives[index].value
                    while (node.alternatives.size > index) node.alternatives.removeAt(node.alternatives.lastIndex)
                    node.elseValue = value.withoutParent()
                    node.unreachableElse = false
                    changedInPlace = true
                }
                else -> index++
            }
        }
        if (node.alternatives.isEmpty()) {
            return node.elseValue?.withoutParent() ?: ConstantExpression.Description.nullConst()
        }
        return node
    }

    /**
     * In a filter, `CASE WHEN p1 THEN v1 WHEN p2 THEN v2 END op k` with constant values becomes
     * `p1 OR p2` over the alternatives whose value satisfies the comparison. This needs
     * alternatives that exclude each other, and an ELSE that fails the comparison.
     */
    private fun optimizeCaseCompare(node: CompareExpression): IExpression? {
        if (!isInFilter(node)) return null
        val (case, constant, caseFirst) = when {
            node.first is CaseExpression && node.second is ConstantExpression ->
                Triple(node.first as CaseExpression, node.second as ConstantExpression, true)
            node.second is CaseExpression && node.first is ConstantExpression ->
                Triple(node.second as CaseExpression, node.first as ConstantExpression, false)
            else -> return null
        }
        if (case.check != null || !case.areAlternativesMutuallyExclusive()) return null

        fun satisfies(value: IExpression): Boolean? {
            if (value !is ConstantExpression) return null
            val compare = if (caseFirst) CompareExpression(node.operator, value.deepCopy(), constant.deepCopy())
            else CompareExpression(node.operator, constant.deepCopy(), value.deepCopy())
            return when (val result = constComputer.compute(compare, false)) {
                is ComputationResult.Computed -> result.result == true
                else -> null
            }
        }

        val elseValue = case.elseValue
        if (elseValue != null && !case.unreachableElse && satisfies(elseValue) != false) return null
        val predicates = ArrayList<IExpression>()
        for (alternative in case.alternatives) {
            when (satisfies(alternative.value) ?: return null) {
                true -> predicates.add(alternative.predicate.deepCopy(true))
                false -> Unit
            }
        }
        return when (predicates.size) {
            0 -> ConstantExpression.Description.boolFalse()
            1 -> predicates.single()
            else -> LogicalMultiExpression.Description.create(LogicalOperator.OR, predicates)
        }
    }

    /**
     * A cast of a number to exactly the numeric type it already has changes nothing.
     */
    private fun optimizeCast(node: CastExpression): IExpression {
        if (!isNumericType(node.type)) return node
        val operandType = typeCalculator.getExpressionType(typeSystemContext, node.operand)
        val operandTypes = operandType.types.filterNot { it is PrimitiveTypeMirror.Null }.toList()
        if (operandTypes.singleOrNull() != node.type) return node
        val descriptor = node.typeDescriptor
        if (descriptor != null && operandType.typeDescriptor(node.type as PrimitiveTypeMirror) != descriptor) return node
        return node.operand.withoutParent()
    }

    /**
     * Whether the value of [node] only decides if rows pass, so that NULL and FALSE mean the same:
     * a WHERE, HAVING or join condition, possibly under AND.
     */
    private fun isInFilter(node: IExpression): Boolean {
        var current: IQueryNode = node
        while (true) {
            val parent = current.parent
            when {
                parent is LogicalMultiExpression && parent.operator == LogicalOperator.AND -> current = parent
                parent is UnionPart -> return current === parent.where || current === parent.having
                parent is JoinFromListItem -> return current === parent.condition
                parent is UpdateStatement -> return current === parent.where
                parent is DeleteStatement -> return current === parent.where
                else -> return false
            }
        }
    }

    private fun IExpression.isBooleanConstant(value: Boolean): Boolean =
        this is ConstantExpression && !isHost && this.value == value

    private fun IExpression.isNullConstant(): Boolean =
        this is ConstantExpression && !isHost && this.value == null
}
