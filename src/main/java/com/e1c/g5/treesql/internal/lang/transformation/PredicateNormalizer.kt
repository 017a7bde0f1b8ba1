/*
 * Walks a statement and makes each expression's nature match what its position expects. A value
 * found where a predicate is expected becomes a comparison with TRUE. A predicate found where a
 * value is expected is handed to PredicateToValueConverter. When useDbTypes is on, Boolean
 * constants are first replaced by their database representation from the Boolean converter. The
 * expected nature at each node comes from ExpressionNatureListener as the iterator advances, and
 * nodes under an external connection are skipped.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression.Description
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.astprocessing.ExpressionNatureListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.TypeSystemContextListener
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

class PredicateNormalizer(
    private val converterProvider: IValueDbConverterProvider,
    typeCalculator: ITypeCalculator,
    private val useDbTypes: Boolean
) {
    private val predicateToValueConverter =
        PredicateToValueConverter(converterProvider, typeCalculator, useDbTypes)
    private val typeMap: PrimitiveTypeMap get() = DB_TYPE_MAP

    fun normalize(typeSystemContext: ITypeSystemContext, startNode: IQueryNode) {
        val expressionNatureListener = ExpressionNatureListener()
        val iterator = startNode.nodeIterator(
            false,
            false,
            true,
            listOf(TypeSystemContextListener(startNode, typeSystemContext)),
            listOf(expressionNatureListener)
        )
        while (iterator.hasNext()) {
            var node = iterator.next() as? IExpression ?: continue

            // The context is the one kept current by TypeSystemContextListener, so nodes under an
            // external connection are left untouched while the rest of the tree is still
            // normalized.
            if (typeSystemContext.externalConnectionId != null) {
                continue
            }

            // The listener supplies the nature expected at the current node; if it reports none,
            // the walk stops with IllegalStateException.
            val expectedNature = expressionNatureListener.currentNatureAndNullDistinction
                ?.nature ?: throw IllegalStateException()

            // Runs before the nature check, so the converted constant, now an arbitrary database
            // value rather than a Boolean, is what gets compared with the expected nature and
            // wrapped if needed.
            if (useDbTypes &&
                node is ConstantExpression &&
                getTypeMirror(typeMap, node.value) == typeMap.boolean
            ) {
                val converter = converterProvider.getConverter(PrimitiveTypeNature.Boolean)
                val value = converter.convertToDb(node.value as Boolean)
                node = Description.arbitrary(value)
                iterator.replace(node)
            }

            if (node.description.nature == expectedNature)
                continue
            else {
                val expression = when (expectedNature) {
                    ExpressionNature.VALUE ->
                        predicateToValueConverter.convertToValue(typeSystemContext, node)

                    ExpressionNature.PREDICATE -> convertToPredicate(node)
                }
                iterator.replace(expression)
            }
        }
    }

    /**
     * Wraps the detached node as node = TRUE, with the TRUE constant made by the value converter,
     * and keeps the node's source position.
     */
    private fun convertToPredicate(node: IExpression): IExpression {
        return CompareExpression(
            CompareOperator.EQ,
            node.withoutParent(),
            predicateToValueConverter.createBoolConst(true, node),
            true
        ).withPosition(node.position)
    }
}
