/*
 * Turns a boolean predicate expression into a value expression by wrapping it in a CASE that
 * yields boolean constants. convertToValue asks the type calculator whether the predicate's type
 * is nullable and picks the CASE form from that. createBoolConst builds the TRUE and FALSE
 * constants either as database values from the Boolean converter or as plain bool constants,
 * depending on useDbTypes. Every node it creates takes the source node's position.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverter
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

internal class PredicateToValueConverter(
    converterProvider: IValueDbConverterProvider,
    private val typeCalculator: ITypeCalculator,
    private val useDbTypes: Boolean) {

    /**
     * Fetched once when the converter is built; only createBoolConst uses it, and only when
     * useDbTypes is set.
     */
    private val booleanConverter: IValueDbConverter =
        converterProvider.getConverter(PrimitiveTypeNature.Boolean)

    /**
     * Both constants take their position from the predicate node, so the whole CASE maps back to
     * where the predicate was written.
     */
    fun convertToValue(typeSystemContext: ITypeSystemContext, node: IExpression): IExpression =
        convertPredicateToValue(node,
            typeCalculator.getExpressionType(typeSystemContext, node).isNullable,
            createBoolConst(true, node),
            createBoolConst(false, node))

    fun createBoolConst(value: Boolean, sourceNode: IQueryNode): IExpression {
        // With useDbTypes the constant holds whatever the Boolean converter produces for the
        // value, wrapped as an arbitrary constant; otherwise it is a typed bool literal.
        val constNode = if (useDbTypes) {
            ConstantExpression.Description.arbitrary(
                booleanConverter.convertToDb(value))
        } else {
            ConstantExpression.Description.bool(value)
        }
        return constNode.withPosition(sourceNode.position)
    }

    //region implementation

    private fun convertPredicateToValue(
        node: IExpression,
        nullable: Boolean,
        trueValue: IExpression,
        falseValue: IExpression
    ): IExpression {

        /*
         * Not nullable:
         * CASE WHEN [condition] THEN TRUE ELSE FALSE END
         *
         * Nullable:
         * CASE WHEN [condition] THEN TRUE WHEN NOT([condition]) THEN FALSE END
         */

        val patterns = ArrayList<CaseExpression.Alternative>()
        // The first WHEN uses the original node passed through withoutParent; the nullable branch
        // negates a deepCopy of it instead of reusing this node.
        patterns.add(
            CaseExpression.Alternative(
                node.withoutParent(),
                trueValue)
                .withPosition(node.position))
        val expression = when {
            // A nullable branch has no ELSE, so a NULL condition fails both WHENs and the CASE
            // gives NULL, keeping SQL three-valued logic: for NULL = 1 neither the condition nor
            // NOT of it is true.
            nullable -> {
                val clonedCondition = node.deepCopy(true)
                val logicalNotNode =
                    LogicalNotExpression(clonedCondition)
                        .withPosition(node.position)
                patterns.add(CaseExpression.Alternative(logicalNotNode, falseValue))
                CaseExpression(null, patterns, null)
            }
            else -> {
                // A non-nullable condition is either true or false, so a single WHEN with ELSE
                // FALSE covers every case.
                CaseExpression(null, patterns, falseValue)
            }
        }
        return expression.withPosition(node.position)
    }

    //endregion
}
