/*
 * Turns a refs check into one expression for the given target slot. If the slot is a type-id part,
 * it returns a static boolean type id, passed through nullableExpression with a marker taken from
 * the checked expression. Otherwise it compares the checked expression's sliced type with the
 * reference type of the named view.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Slice refs expression into one condition: type == id
 */
class RefsExpressionSlicer(
    private val viewProvider: IViewProvider,
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<RefsExpression> {

    override fun slice(node: RefsExpression, target: SlotEssence): IExpression {
        val domainTypeSystemContext = slicingFacade.domainTypeSystemContext
        val typeMirrorRegistry = domainTypeSystemContext.typeMirrorRegistry

        // For a type-id slot, the result's type is always boolean, so the view is never looked up
        // in this branch.
        if (target.essence.isTypeIdPart) {
            val outDbTypeSystemContext = slicingFacade.dbTypeSystemContext
            val boolMirror = typeMirrorRegistry.typeMap.boolean
            val expression = slicingFacade.generateStaticTypeIdExpression(
                boolMirror,
                target.essence,
            )
            // The marker comes from node.check, so nullability follows the checked operand rather
            // than the view.
            val nullableMarker = slicingFacade.getNullableMarker(node.check)
            return nullableExpression(
                dbTypeCalculator,
                outDbTypeSystemContext,
                expression,
                nullableMarker,
            )
        }

        val typesMapping = domainTypeSystemContext.typesMapping
        // Precondition: tableName must resolve to an IReferenceView; any other view makes this
        // cast throw ClassCastException.
        val view = viewProvider.getView(node.tableName) as IReferenceView
        val type = view.referenceType

        // The constant is built with the type essence from typesMapping, so it matches the slot
        // that sliceExpressionType yields for the operand.
        val typeConstant = slicingFacade.generateStaticTypeIdExpression(
            type = typeMirrorRegistry.getTypeMirror(type),
            essence = typesMapping.essenceDescription.typeEssence
        )
        val typeExpression = slicingFacade.sliceExpressionType(node.check)

        // Builds type(check) == referenceType, with typeCheck set to true.
        return CompareExpression(
            operator = CompareOperator.EQ,
            left = typeExpression,
            right = typeConstant,
            typeCheck = true,
        )
    }
}
