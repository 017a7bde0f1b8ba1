/*
 * Declares a generator of smart casts for CASE and logical multi expressions. Its two default
 * methods only dispatch to the two abstract overloads an implementation supplies: one dispatches
 * on the runtime type of a single node, the other over each node of a sequence.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 *  Добавляет в выражения Case и LogicalMulti приведение типов к обобщенному типу.
 */
interface ISmartCastGenerator {
    /**
     * Each branch picks the typed overload through the smart cast, and any other node is left
     * alone.
     */
    fun generateSmartCasts(typeSystemContext: ITypeSystemContext, expression: IQueryNode) = when (expression) {
        is CaseExpression -> generateSmartCasts(typeSystemContext, expression)
        is LogicalMultiExpression -> generateSmartCasts(typeSystemContext, expression)
        else -> Unit
    }

    fun generateSmartCasts(typeSystemContext: ITypeSystemContext, nodeSequence: Sequence<IQueryNode>) =
        nodeSequence.forEach(fun(node) = generateSmartCasts(typeSystemContext, node))
    
    fun generateSmartCasts(typeSystemContext: ITypeSystemContext, node: CaseExpression)
    fun generateSmartCasts(typeSystemContext: ITypeSystemContext, expression: LogicalMultiExpression)
}
