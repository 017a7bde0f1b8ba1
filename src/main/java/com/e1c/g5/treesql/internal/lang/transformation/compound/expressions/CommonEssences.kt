package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.TypeMirror

// Kept apart from CompareExpressionSlicerKt.kt: this extension has the same JVM signature as the
// plain getCommonEssences there.

/**
 * Extension form of [getCommonEssences]: the slots and essences both operands are sliced into when
 * they are compared over the common [types]. An operand whose nulls are transformed keeps all its
 * own essences.
 */
fun ITypesMapping.getCommonEssences(
    types: Set<TypeMirror>,
    first: List<Set<IDbFieldEssence>>,
    second: List<Set<IDbFieldEssence>>,
    doFirstTransformNulls: Boolean,
    doSecondTransformNulls: Boolean,
): List<Set<IDbFieldEssence>> = getCommonEssences(
    typesMapping = this,
    commonTypes = types,
    firstEssences = first,
    secondEssences = second,
    saveAllFirstEssences = doFirstTransformNulls,
    saveAllSecondEssences = doSecondTransformNulls,
)
