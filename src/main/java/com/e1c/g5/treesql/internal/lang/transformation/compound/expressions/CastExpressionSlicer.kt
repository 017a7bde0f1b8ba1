package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5rt.utils.common.LangAlias

/**
 * A cast picks one of the operand's types: the columns of that type are sliced from the operand,
 * a value column with a descriptor (length, precision) is cast to the descriptor the target type
 * maps to, and a compound operand gives NULL in every column while it holds a value of another
 * type.
 */
internal class CastExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<CastExpression> {

    override fun slice(node: CastExpression, target: SlotEssence): IExpression {
        val domainContext = slicingFacade.domainTypeSystemContext
        val typeMap = domainContext.typeMap
        val typesMapping = domainContext.typesMapping
        val targetType = node.type
        // A cast only picks a type the operand already has, so a cast to NULL has no type to pick
        // and is rejected.
        if (targetType == typeMap.null_) {
            throw TreeSqlValidationException(node.position, messages.cast_to_null_not_supported())
        }
        // NULL is removed so that a nullable operand of one type still counts as a single-typed
        // operand below.
        val operandTypes = domainTypeCalculator.getExpressionType(domainContext, node.operand).typeSet - typeMap.null_
        // A NULL operand stays NULL whatever the target type.
        if (operandTypes.isEmpty()) return ConstantExpression.Description.nullConst()
        // An operand of unknown type (an untyped parameter, say) is taken to hold the target type.
        val unknownOperand = typeMap.unknown in operandTypes
        // Casts never convert between types: the target must be one of the operand's types, unless
        // the operand's type is unknown.
        if (targetType !in operandTypes && !unknownOperand) {
            throw TreeSqlValidationException(
                node.position,
                messages.cast_to_other_type_not_supported(
                    targetType.getName(LangAlias.DEFAULT),
                    typeMirrorsToMessage(LangAlias.DEFAULT, operandTypes)
                )
            )
        }

        val operandSlice = slicingFacade.sliceOrGenValueExpression(node.operand, target)
        // Type id columns pass through unchanged; only value columns may need a descriptor cast.
        val value = if (target.essence.isTypeIdPart) {
            operandSlice
        } else {
            // The column gets the descriptor the target type has in this slot and essence; a
            // nature without descriptors needs no cast.
            val targetDomain = TypeMirrorDomain.create(typeMap, targetType, node.typeDescriptor)
            val physicalType = DB_TYPE_MAP[target.essence.valueNature]
            // A descriptor is looked up only when the column's physical type has a descriptor
            // class at all.
            val descriptor = if (physicalType.typeDescriptorClass != null) {
                typesMapping.getEssenceTypeDescriptor(targetDomain, target.slot, target.essence)
            } else {
                null
            }
            if (descriptor != null) CastExpression(operandSlice, physicalType, descriptor) else operandSlice
        }

        // With the target the only type of the operand, no value of another type has to be cut off.
        if (unknownOperand || operandTypes.size == 1) return value

        // CASE WHEN <type of operand> = <target type> THEN value END
        val typeCheck = CompareExpression(
            operator = CompareOperator.EQ,
            left = slicingFacade.sliceExpressionType(node.operand),
            right = slicingFacade.generateStaticTypeIdExpression(targetType, typesMapping.essenceDescription.typeEssence),
            typeCheck = true,
        )
        // With no ELSE branch, a value of any other type gives NULL in this column.
        return CaseExpression.Description.createSimple(typeCheck, value, null)
    }
}
