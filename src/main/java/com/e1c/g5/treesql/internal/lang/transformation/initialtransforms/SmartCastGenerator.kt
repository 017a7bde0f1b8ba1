package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Narrows the values of CASE branches and of AND/OR operands by what the conditions before them
 * tell about their types.
 *
 * In `CASE WHEN x REFS T THEN x.F ...` the value of the branch can only be reached when x is a T,
 * so x there becomes `x` restricted to T; the later branches and ELSE know that x is not a T. In
 * `a AND b` the operand b is narrowed by what a tells when true, in `a OR b` by what a tells when
 * false. A branch whose conditions no value can meet is dead: a dead CASE branch is dropped, an
 * ELSE that can not be reached is marked so, and so is a dead OR operand.
 *
 * The constructor only keeps its arguments; [init] gives the type calculator, which is made later.
 */
internal class SmartCastGenerator(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
    private val viewProvider: IViewProvider,
) : ISmartCastGenerator {
    private lateinit var typeCalculator: ITypeCalculator

    /**
     * Must be called before either generateSmartCasts, or reading typeCalculator fails with
     * UninitializedPropertyAccessException.
     */
    fun init(typeCalculator: ITypeCalculator) {
        this.typeCalculator = typeCalculator
    }

    private fun createAnalyzer(typeSystemContext: ITypeSystemContext) =
        PredicateAnalyzer(langAlias, namespaceContext, ownerName, viewProvider, typeSystemContext, typeCalculator)

    override fun generateSmartCasts(typeSystemContext: ITypeSystemContext, node: CaseExpression) {
        // A sealed tree (e.g. the expression of a derivative parameter) is final.
        if (node.isSealed) return
        val analyzer = createAnalyzer(typeSystemContext)
        val check = node.check
        // What is known once the conditions of the earlier branches did not hold.
        val previousNext = ArrayList<TypeHintTarget>()
        val deadAlternatives = ArrayList<CaseExpression.Alternative>()
        for (alternative in node.alternatives.toList()) {
            // In a CASE with a check value, each WHEN value is read as equality to that value.
            val result = if (check == null) analyzer.analyzeArbitrary(alternative.predicate)
                else analyzer.analyzeCompare(CompareOperator.EQ, check, alternative.predicate)
            // Only the kind of the result is used. Narrowing has already put the wrappers into the
            // tree through the parents' slots.
            when (applyHints(typeSystemContext, alternative.value, previousNext + result.current)) {
                is SmartCastApplicationResult.Successful -> {}
                else -> deadAlternatives += alternative
            }
            // The current hints of a branch apply only to its own value; the next hints pile up
            // for the later branches and ELSE.
            previousNext += result.next
        }
        // With no ELSE the hints are still applied, so an ELSE that can not be reached is still
        // found.
        val elseDead = applyHints(typeSystemContext, node.elseValue, previousNext) !is SmartCastApplicationResult.Successful
        // The statement fails only when every branch and the ELSE are dead.
        if (deadAlternatives.size == node.alternatives.size) {
            if (elseDead) {
                throw TreeSqlValidationException(node.position, messages.unsatisfiable_expression_conditions())
            }
            // A CASE needs a branch; the dead ones are kept, they are merely never taken.
            return
        }
        deadAlternatives.forEach { node.alternatives.remove(it) }
        if (elseDead) {
            node.unreachableElse = true
        }
    }

    override fun generateSmartCasts(typeSystemContext: ITypeSystemContext, expression: LogicalMultiExpression) {
        if (expression.isSealed) return
        val analyzer = createAnalyzer(typeSystemContext)
        val previous = ArrayList<TypeHintTarget>()
        val deadOperands = ArrayList<IExpression>()
        for (operand in expression.operands.toList()) {
            // Only hints from the operands before this one apply to it.
            if (applyHints(typeSystemContext, operand, previous) !is SmartCastApplicationResult.Successful) {
                deadOperands += operand
            }
            val result = analyzer.analyzeArbitrary(operand)
            // For example, in `x REFS T OR x.F = 1` the second operand is reached only when x is
            // not a T.
            previous += if (expression.operator == LogicalOperator.AND) result.current else result.next
        }
        // A dead operand of OR is always false (or unknown) and may go unless it is the last one;
        // in AND it makes the whole condition false, which is left to the query.
        if (expression.operator == LogicalOperator.OR && deadOperands.size < expression.operands.size) {
            // When every operand is dead, none is removed, so the OR keeps its operands.
            deadOperands.forEach { expression.operands.remove(it) }
        }
    }

    /**
     * Narrows the occurrences in [target] of the expressions the [hints] speak of. The result is
     * DeadBranch when the hints on some expression leave it no type.
     */
    private fun applyHints(
        typeSystemContext: ITypeSystemContext,
        target: IExpression?,
        hints: List<TypeHintTarget>
    ): SmartCastApplicationResult {
        val typeMap = typeSystemContext.typeMap
        // The hints on one expression are combined, in the order they come.
        val narrowings = LinkedHashMap<IExpression, Narrowing>()
        for (hintTarget in hints) {
            // Keyed by expression equality, so equal expressions written in different places share
            // one narrowing.
            val narrowing = narrowings.getOrPut(hintTarget.expression) { Narrowing(hintTarget.sourceTypes.toSet()) }
            // A value of a type not known yet can not be narrowed.
            if (narrowing.sourceTypes.any { it is UnknownTypeMirror }) continue
            when (val hint = hintTarget.hint) {
                is TypeHint.RestrictedTypes -> narrowing.remaining.retainAll(hint.types.toSet())
                is TypeHint.NotTypes -> narrowing.remaining.removeAll(hint.types.toSet())
                // Equality to a constant restricts the value to the type of the constant; NULL is
                // never equal to anything.
                is TypeHint.ExactValue -> hint.value.value?.let {
                    narrowing.remaining.retainAll(setOf(getTypeMirror(typeMap, it)))
                } ?: narrowing.remaining.clear()
                TypeHint.EmptyType, TypeHint.UnsatisfiableCondition -> narrowing.remaining.clear()
            }
        }
        // Checked before the null target, so a dead ELSE is found even when there is no ELSE.
        if (narrowings.values.any { it.remaining.isEmpty() }) {
            return SmartCastApplicationResult.DeadBranch
        }
        if (target == null) {
            return SmartCastApplicationResult.Successful(ConstantExpression.Description.nullConst())
        }
        var result: IExpression = target
        for ((expression, narrowing) in narrowings) {
            // A narrowing that removed nothing leaves the target untouched.
            if (narrowing.remaining == narrowing.sourceTypes) continue
            result = narrow(result, expression, narrowing)
        }
        return SmartCastApplicationResult.Successful(result)
    }

    private class Narrowing(val sourceTypes: Set<TypeMirror>) {
        val remaining: MutableSet<TypeMirror> = LinkedHashSet(sourceTypes)
    }

    /**
     * Wraps every occurrence of [expression] in [target] (the target itself included) into the
     * narrowing; returns the new target. The types kept in the expressions above a wrapped one are
     * dropped, so they are worked out again.
     */
    private fun narrow(target: IExpression, expression: IExpression, narrowing: Narrowing): IExpression {
        var result = target
        // Types are reset only up to the target's parent; the nodes above keep theirs.
        val targetParent = target.parent
        val occurrences = findOccurrences(target, expression)
        for (occurrence in occurrences) {
            val parent = occurrence.parent
            val wrapper = wrap(occurrence, parent, narrowing)
            if (occurrence === target) {
                // When the target itself is wrapped, the caller must take the wrapper in its
                // place.
                result = wrapper
            }
            var ancestor: IQueryNode = wrapper.parent
            while (ancestor !== FakeNode && ancestor !== targetParent) {
                (ancestor as? IExpression)?.typeDomain = null
                ancestor = ancestor.parent
            }
        }
        return result
    }

    private fun findOccurrences(node: IQueryNode, expression: IExpression): List<IExpression> {
        // Compared with ==, not identity, so every equal copy in the target is found.
        if (node is IExpression && node == expression) return listOf(node)
        // An occurrence narrowed before (when the types are worked out again) stays as it is.
        if (node is RestrictedTypesExpression && node.operand == expression ||
            node is RemoveTypesExpression && node.operand == expression) return emptyList()
        val result = ArrayList<IExpression>()
        for (property in node.description.properties) {
            when (property.kind) {
                PropertyKind.Node -> node.getValueNode(property)?.let { result += findOccurrences(it, expression) }
                PropertyKind.Nodes -> node.getValueNodes(property).forEach { child ->
                    child?.let { result += findOccurrences(it, expression) }
                }
                else -> {}
            }
        }
        return result
    }

    /**
     * Puts the narrowed form of [occurrence] in its place in [parent]: one remaining type gives a
     * restriction to that type, several give the removal of the others.
     */
    private fun wrap(occurrence: IExpression, parent: IQueryNode, narrowing: Narrowing): IExpression {
        val slot = findSlot(parent, occurrence)
        // The slot is cleared before the wrapper takes the occurrence as its operand, so the
        // occurrence is never held by two parents at once.
        slot?.clear()
        val wrapper = narrowing.remaining.singleOrNull()
            ?.let { RestrictedTypesExpression(occurrence, it) }
            ?: RemoveTypesExpression(occurrence, narrowing.sourceTypes - narrowing.remaining)
        wrapper.withPosition(occurrence.position)
        slot?.set(wrapper)
        return wrapper
    }

    /** The place of a child in its parent. */
    private class Slot(val clear: () -> Unit, val set: (IExpression) -> Unit)

    private fun findSlot(parent: IQueryNode, child: IQueryNode): Slot? {
        /**
         * A FakeNode parent means the occurrence is a detached root: there is no slot, and the
         * caller uses the returned wrapper.
         */
        if (parent === FakeNode) return null
        for (property in parent.description.properties) {
            when (property.kind) {
                PropertyKind.Node -> if (parent.getValueNode(property) === child) {
                    return Slot({ parent.setValueNode(property, null) }, { parent.setValueNode(property, it) })
                }
                PropertyKind.Nodes -> {
                    @Suppress("UNCHECKED_CAST")
                    val list = parent.getValueNodes(property) as MutableList<IQueryNode?>
                    // Searched by identity, because equal copies may sit in the same list.
                    val index = list.indexOfFirst { it === child }
                    if (index >= 0) {
                        return Slot({ list[index] = null }, { list[index] = it })
                    }
                }
                else -> {}
            }
        }
        return null
    }
}
