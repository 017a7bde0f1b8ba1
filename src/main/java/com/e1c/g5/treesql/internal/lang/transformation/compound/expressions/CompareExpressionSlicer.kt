/*
 * Splits a comparison into per-column database expressions for one target column. A type-id target
 * gets the static type id of boolean, made nullable through both operands' nullability markers. A
 * value target rebuilds the comparison from both operands, each sliced as a tuple over one shared
 * essence list. sliceCompareLike picks that list. If the domain types the operands share, minus
 * null, are empty, only type-id parts are compared. Otherwise getCommonEssences builds the list:
 * its list overload lays out the slots and its set overload merges the columns of slot 0.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.checkStateSlow
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Undefined
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.IG5Type

class CompareExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<CompareExpression> {
    override fun slice(node: CompareExpression, target: SlotEssence): IExpression {
        val typeMirrorRegistry = slicingFacade.domainTypeSystemContext.typeMirrorRegistry
        // A comparison's type is always boolean, so its type-id column does not depend on the
        // operand values, only on whether either operand can be null.
        return if (target.essence.isTypeIdPart) {
            nullableExpression(
                dbTypeCalculator,
                slicingFacade.dbTypeSystemContext,
                slicingFacade.generateStaticTypeIdExpression(
                    typeMirrorRegistry.typeMap.boolean,
                    target.essence,
                ),
                slicingFacade.getNullableMarker(node.first),
                slicingFacade.getNullableMarker(node.second),
            )
        } else {
            val typesMapping = slicingFacade.domainTypeSystemContext.typesMapping
            // Any value target must be the essence that the boolean type maps to.
            checkStateSlow { target.essence == typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence }
            // Each operand keeps all its essences only if it is a FieldExpression and the operator
            // is not NOT_EQ; otherwise it is cut down to the common columns.
            sliceCompareLike(
                typeMirrorRegistry = typeMirrorRegistry,
                domainTypeCalculator = domainTypeCalculator,
                typesMapping = typesMapping,
                slicingFacade = slicingFacade,
                first = node.first,
                second = node.second,
                saveAllFirstEssences = node.operator != CompareOperator.NOT_EQ && node.first is FieldExpression,
                saveAllSecondEssences = node.operator != CompareOperator.NOT_EQ && node.second is FieldExpression,
            ) { first, second ->
                CompareExpression(node.operator, first, second, node.validateType)
            }
        }
    }
}

/**
 * Both operands are sliced over the same essence list, so the two tuples given to
 * expressionCreator line up column by column.
 */
inline fun sliceCompareLike(
    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    domainTypeCalculator: ITypeCalculator,
    typesMapping: ITypesMapping,
    slicingFacade: IExpressionSlicingFacade,
    first: IExpression,
    second: IExpression,
    saveAllFirstEssences: Boolean,
    saveAllSecondEssences: Boolean,
    expressionCreator: (IExpression, IExpression) -> IExpression,
): IExpression {
    val firstTypes = domainTypeCalculator.getExpressionType(slicingFacade.domainTypeSystemContext, first).typeSet
    val secondTypes = domainTypeCalculator.getExpressionType(slicingFacade.domainTypeSystemContext, second).typeSet

    // Null is removed, so operands that share only null have no common type: for example, {String,
    // Null} against {Number, Null} gives an empty set and falls back to type-id parts.
    val commonTypes = (firstTypes intersect secondTypes) - typeMirrorRegistry.typeMap.null_

    val firstMirrorEssences = typesMapping.getEssences(domainTypeCalculator, first, slicingFacade.domainTypeSystemContext)
    val secondMirrorEssences = typesMapping.getEssences(domainTypeCalculator, second, slicingFacade.domainTypeSystemContext)

    val commonEssences = if (commonTypes.isEmpty()) {
        // Общих типов нет: сравниваем только по частям идентификатора типа
        listOf(typesMapping.essenceDescription.typeIdParts)
    } else {
        getCommonEssences(
            typesMapping,
            commonTypes,
            firstMirrorEssences,
            secondMirrorEssences,
            saveAllFirstEssences,
            saveAllSecondEssences,
        )
    }
    return expressionCreator(
        slicingFacade.sliceAsTupleNotSingle(first, commonEssences),
        slicingFacade.sliceAsTupleNotSingle(second, commonEssences),
    )
}

/**
 * With a structural common type, the slot layout comes from the common types and slot 0 is
 * replaced by the merged set; otherwise the result has only that merged slot. Only slot 0 of each
 * operand list is read, so neither list may be empty, or first() throws.
 */
fun getCommonEssences(
    typesMapping: ITypesMapping,
    commonTypes: Set<TypeMirror>,
    firstEssences: List<Set<IDbFieldEssence>>,
    secondEssences: List<Set<IDbFieldEssence>>,
    saveAllFirstEssences: Boolean,
    saveAllSecondEssences: Boolean,
): List<Set<IDbFieldEssence>> {
    val anyStructuralType = commonTypes.any { it is StructuralTypeMirror }
    return if (anyStructuralType) {
        typesMapping.getEssences(commonTypes).toMutableList().apply {
            set(
                index = 0,
                element = getCommonEssences(
                    typesMapping,
                    commonTypes,
                    firstEssences.first(),
                    secondEssences.first(),
                    saveAllFirstEssences,
                    saveAllSecondEssences,
                ),
            )
        }
    } else {
        listOf(
            getCommonEssences(
                typesMapping,
                commonTypes,
                firstEssences.first(),
                secondEssences.first(),
                saveAllFirstEssences,
                saveAllSecondEssences,
            ),
        )
    }
}

/**
 * Merges one slot: the type-id parts present in either operand, then the first-slot columns of the
 * common types, then, if allowed, all of an operand's columns.
 */
fun getCommonEssences(
    typesMapping: ITypesMapping,
    commonTypes: Set<TypeMirror>,
    firstEssences: Set<IDbFieldEssence>,
    secondEssences: Set<IDbFieldEssence>,
    saveAllFirstEssences: Boolean,
    saveAllSecondEssences: Boolean,
): Set<IDbFieldEssence> {
    val essenceDescription = typesMapping.essenceDescription
    val commonEssences = essenceDescription.valueHelper.createSet().apply {
        // Обязательно должны сохранить необходимые для сравнения ключи
        addAll(firstEssences)
        addAll(secondEssences)
        // Keeping only typeIdParts after adding both operands leaves just the type-id columns that
        // either operand has and drops their value columns.
        retainAll(essenceDescription.typeIdParts)
        // Колонки первого из общих типов
        addAll(typesMapping.getEssences(commonTypes).first())

        // Для единственного общего типа Undefined все колонки сохраняются,
        // только если у выражения больше одной колонки
        val onlyUndefined = commonTypes.singleOrNull() is Undefined
        // Example: if the only common type is Undefined and the first operand has one essence,
        // this add is skipped; with two essences, both are added.
        if (saveAllFirstEssences && (!onlyUndefined || firstEssences.size > 1)) {
            addAll(firstEssences)
        }
        if (saveAllSecondEssences && (!onlyUndefined || secondEssences.size > 1)) {
            addAll(secondEssences)
        }
    }
    return commonEssences
}
