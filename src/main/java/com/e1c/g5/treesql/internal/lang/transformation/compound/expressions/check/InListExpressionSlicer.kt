package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.getCommonEssences
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/**
 * Slices `check IN (list)` like the IN over a subquery: the check and every list item are sliced
 * into the columns of their common types, so both sides are tuples of the same shape. A list
 * parameter stays one parameter that spans all those columns.
 */
internal class InListExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val parameterContainer: ParameterMetaContainer,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<InListExpression> {

    override fun slice(node: InListExpression, target: SlotEssence): IExpression {
        val domainContext = slicingFacade.domainTypeSystemContext
        val typesMapping = domainContext.typesMapping
        val typeMap = typesMapping.typeMap
        val checkType = domainTypeCalculator.getExpressionType(domainContext, node.check)
        // The list takes every type of any of its items; a list parameter gives the type of its
        // values.
        val listType = TypeMirrorDomain.simpleMerge(
            typeMap,
            node.list.map { domainTypeCalculator.getExpressionType(domainContext, it) }
        )
        // A NULL-only check value or list always yields NULL.
        if (listType.types.all { it == typeMap.null_ } || checkType.types.singleOrNull() == typeMap.null_) {
            return ConstantExpression.Description.nullConst()
        }
        if (target.essence.isTypeIdPart) {
            // The result is a boolean, so its type id is the static boolean type id. That type id
            // still has to be NULL wherever the result is.
            val booleanTypeEssenceValue = slicingFacade.generateStaticTypeIdExpression(typeMap.boolean, target.essence)
            return sliceAsNullableConst(node, checkType, listType, booleanTypeEssenceValue)
        }
        // NULL is removed because it never matches in IN; a nullable list is handled separately
        // below.
        val commonTypes = (checkType.typeSet intersect listType.typeSet) - typeMap.null_
        val commonEssences = when {
            commonTypes.isNotEmpty() -> getCommonEssences(
                typesMapping,
                commonTypes,
                typesMapping.getEssences(domainTypeCalculator, node.check, domainContext),
                typesMapping.getEssences(listType),
                // A field keeps all its columns, as in a comparison.
                saveAllFirstEssences = node.check is FieldExpression,
                saveAllSecondEssences = false
            )
            // No common types except NULL but the list is nullable: only type id parts are compared.
            listType.isNullable -> listOf(typesMapping.essenceDescription.typeIdParts)
            // No common types and no NULL in the list: IN is always false, NOT IN always true.
            else -> return sliceAsNullableConst(node, checkType, listType, ConstantExpression.Description.bool(node.not))
        }
        // Both sides are sliced into the same essences per slot, so the two tuples line up column
        // by column.
        val resultCheck = slicingFacade.sliceAsTupleNotSingle(node.check, commonEssences)
        // Each essence is paired with its slot index. Example: [{a, b}, {c}] gives a in slot 0, b
        // in slot 0 and c in slot 1.
        val targets = commonEssences.flatMapIndexed { slot, essences: Set<IDbFieldEssence> -> essences.map { it.forSlot(slot) } }
        val resultList = node.list.map { item ->
            if (item is ParameterExpression && !item.derivative && parameterContainer.getParameter(item.name, item.position).isList) {
                ParameterExpression(slicingFacade.getSlicedParameterName(item, targets))
            } else {
                slicingFacade.sliceAsTupleNotSingle(item, commonEssences)
            }
        }
        return InListExpression(resultCheck, resultList, node.not)
    }

    /**
     * Wraps a known result value with the NULL semantics of IN, as for IN over a subquery: with a
     * nullable check only, the value is NULL when the check is; with a nullable list, the value is
     * taken only when a positive IN over copies of the original nodes holds, and is NULL otherwise.
     */
    private fun sliceAsNullableConst(
        node: InListExpression,
        checkType: TypeMirrorDomain,
        listType: TypeMirrorDomain,
        constValue: IExpression
    ): IExpression {
        // Without NULL in the list, the result is NULL only where the check is NULL.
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
            // The predicate is a positive IN even for NOT IN, because node.not is already
            // reflected in the value passed in. The predicate only decides whether that value is
            // known.
            val notNullPredicate = InListExpression(
                node.check.deepCopyRaw(true) as IExpression,
                node.list.map { it.deepCopyRaw(true) as IExpression },
                false
            )
            // With no ELSE branch, the result is NULL whenever the positive IN doesn't hold.
            return CaseExpression.Description.createSimple(
                slicingFacade.slicePredicateExpression(notNullPredicate),
                constValue,
                null
            )
        }
    }
}
