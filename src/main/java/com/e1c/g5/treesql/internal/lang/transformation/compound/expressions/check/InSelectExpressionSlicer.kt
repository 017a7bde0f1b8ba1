/*
 * Slices an IN (subquery) or NOT IN check for one target essence. The path is chosen by the domain
 * types of the check value and of the subquery's first select item. If either side is NULL-only,
 * the result is a NULL constant. A type-id target gets the static boolean type id. Otherwise the
 * types both sides share, minus NULL, choose the essences into which the check value and the
 * subquery column are sliced. When the result is a constant, sliceAsNullableConst wraps it so that
 * nullable inputs can still produce NULL.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ColumnSlicingInfo
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.getCommonEssences
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression

class InSelectExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<InSelectExpression> {
    override fun slice(node: InSelectExpression, target: SlotEssence):
            IExpression {
        val typesMapping = slicingFacade.domainTypeSystemContext.typesMapping
        val typeMap = typesMapping.typeMap
        val checkType = domainTypeCalculator.getExpressionType(slicingFacade.domainTypeSystemContext, node.check)
        // Only select item 0 is read; it is the subquery column compared with the check value.
        val listType = getSelectItemTypeDomain(slicingFacade.domainTypeSystemContext, domainTypeCalculator, node.select.select, 0)
        // For example, NULL IN (SELECT ...) gives a checkType holding only null_, so it returns
        // here.
        if (listType.types.singleOrNull() == typeMap.null_ || checkType.types.singleOrNull() == typeMap.null_) {
            // A NULL-only check value or list always yields NULL.
            return ConstantExpression.Description.nullConst()
        }
        // The type id of a boolean result does not depend on the data, but it still passes through
        // sliceAsNullableConst, so that nullable sides give NULL.
        if (target.essence.isTypeIdPart) {
            val booleanTypeEssenceValue = slicingFacade.generateStaticTypeIdExpression(
                // Void list value cases already handled above.
                typeMap.boolean, target.essence
            )
            return sliceAsNullableConst(node, checkType, listType, booleanTypeEssenceValue)
        }
        // For example, check types {Number, String, Null} and list types {String, Null} leave
        // {String}.
        val commonTypes = (checkType.typeSet intersect listType.typeSet) - typeMap.null_
        val commonEssences = when {
            commonTypes.isNotEmpty() -> getCommonEssences(
                typesMapping,
                commonTypes,
                typesMapping.getEssences(domainTypeCalculator, node.check, slicingFacade.domainTypeSystemContext),
                typesMapping.getEssences(listType),
                // In case db value is translated we should always use the first slot (db value)
                saveAllFirstEssences = node.check is FieldExpression,
                saveAllSecondEssences = false
            )
            // No common types except NULL but the list is nullable: only type id parts are compared.
            listType.isNullable -> listOf(typesMapping.essenceDescription.typeIdParts)
            // No common types and no NULL in the list: IN is always false, NOT IN always true.
            else ->
                return sliceAsNullableConst(node, checkType, listType, ConstantExpression.Description.bool(node.not))
        }
        // The check value becomes a tuple over commonEssences. The subquery column info is built
        // from the same commonEssences, so the two sides of IN are sliced alike.
        val resultCheck = slicingFacade.sliceAsTupleNotSingle(node.check, commonEssences)
        val columnTypes = listType.typeSet
        val columnEssences = commonEssences.map { it.toList() }
        val selectColumns = listOf(ColumnSlicingInfo(columnTypes, columnEssences))
        val resultSelect = slicingFacade.sliceSelect(node.select.select, selectColumns)
        return InSelectExpression(resultCheck, SelectExpressionFragment(resultSelect), node.not)
    }

    /**
     * Returns constValue unchanged when neither side is nullable. When only the check value is
     * nullable, it is wrapped with nullableExpression using the check's nullable marker. When the
     * list is nullable, the result is a CASE built by createSimple from a sliced plain-IN
     * predicate, constValue and null.
     */
    private fun sliceAsNullableConst(node: InSelectExpression, checkType: TypeMirrorDomain, listType: TypeMirrorDomain, constValue: IExpression): IExpression {
        if (!listType.isNullable) {
            return if (!checkType.isNullable) {
                constValue
            } else {
                nullableExpression(
                    dbTypeCalculator,
                    slicingFacade.dbTypeSystemContext,
                    constValue,
                    slicingFacade.getNullableMarker(node.check)
                )
            }
        } else {
            // The predicate is rebuilt from copies of the original check and subquery with not =
            // false, and then sliced afresh through slicePredicateExpression.
            val notNullPredicate = InSelectExpression(
                node.check.deepCopyRaw(true) as IExpression,
                node.select.deepCopyRaw(true) as SelectExpressionFragment,
                false
            )
            return CaseExpression.Description.createSimple(
                slicingFacade.slicePredicateExpression(notNullPredicate),
                constValue,
                null
            )
        }
    }
}
