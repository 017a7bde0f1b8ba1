/*
 * Compares constant values in database order. computeCompare gets a signed order from
 * compareToDbOrder and turns it into the operator's result. A null on either side gives null
 * rather than false. compareToDbOrder looks up each value's type mirror in the registry's type
 * map. Values of different types are ordered by database type id through compareTypeMirrors.
 * Values of the same type use their natural order, the collator for strings, or field-by-field
 * recursion for structural values. hashCodeDbOrder hashes values so that the ones this comparison
 * treats as equal hash alike.
 */
package com.e1c.g5.treesql.internal.lang.computation

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.zipAll
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.V8ReferenceId
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import java.text.Collator
import java.util.Arrays
import java.util.UUID
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

fun <THostType : Any> computeCompare(
    collator: Collator,
    typeMirrorRegistry: ITypeMirrorRegistry<THostType>,
    dbTypeRegistry: IDbTypeRegistry,
    operator: CompareOperator,
    first: Any?,
    second: Any?
): Boolean? {
    // A null order means a side was null, and it returns null before any operator is checked, so
    // every operator, NOT_EQ included, yields null for null input.
    val order = first.compareToDbOrder(collator, typeMirrorRegistry, dbTypeRegistry, true, second) ?: return null
    // The when has no else branch, so it must cover every CompareOperator. Example: first = 3 and
    // second = 5 give a negative order, so LESS and LESS_OR_EQ are true and EQ is false.
    return when (operator) {
        CompareOperator.LESS_OR_EQ -> order <= 0
        CompareOperator.LESS -> order < 0
        CompareOperator.EQ -> order == 0
        CompareOperator.GREATER -> order > 0
        CompareOperator.GREATER_OR_EQ -> order >= 0
        CompareOperator.NOT_EQ -> order != 0
    }
}

/**
 * The result is negative, zero or positive like compareTo, or null when either side is null,
 * directly or in any nested structure field.
 */
fun <THostType : Any> Any?.compareToDbOrder(
    collator: Collator,
    typeMirrorRegistry: ITypeMirrorRegistry<THostType>,
    dbTypeRegistry: IDbTypeRegistry,
    respectNulls: Boolean,
    other: Any?
): Int? {
    if (this == null || other == null) {
        return null
    }
    val xType = getTypeMirror(typeMirrorRegistry.typeMap, this)
    val yType = getTypeMirror(typeMirrorRegistry.typeMap, other)
    // Mirrors that differ can only meet the same-type branches below when both sides are anonymous
    // structures of the same arity; every other mismatch is settled by type id alone.
    if (xType != yType) {
        if (xType !is StructuralTypeMirror.Anonymous && yType !is StructuralTypeMirror.Anonymous) {
            val order = compareTypeMirrors(dbTypeRegistry, xType, yType)
            check(order != 0) // db_id can't be equal because types are NOT equal
            return order
        }
        check(xType is StructuralTypeMirror.Anonymous && yType is StructuralTypeMirror.Anonymous)
        check(xType.componentTypes.size == yType.componentTypes.size)
    }
    // Each branch casts both sides to the same class, which is valid because the mirrors matched
    // above. The Null mirror cannot be reached with a non-null value here, so it throws.
    return when (xType) {
        is PrimitiveTypeMirror.Null -> throw IllegalStateException()
        is PrimitiveTypeMirror.Undefined -> 0 // undefined = undefined
        is PrimitiveTypeMirror.Boolean -> (this as Boolean).compareTo(other as Boolean)
        is PrimitiveTypeMirror.Decimal -> (this as BigDecimal).compareTo(other as BigDecimal)
        is PrimitiveTypeMirror.Duration -> (this as Duration).compareTo(other as Duration)
        is PrimitiveTypeMirror.LocalDate -> (this as LocalDate).compareTo(other as LocalDate)
        is PrimitiveTypeMirror.LocalTime -> (this as LocalTime).compareTo(other as LocalTime)
        is PrimitiveTypeMirror.LocalDateTime -> (this as LocalDateTime).compareTo(other as LocalDateTime)
        is PrimitiveTypeMirror.Instant -> (this as Instant).compareTo(other as Instant)
        is PrimitiveTypeMirror.String -> collator.compare(this as String, other as String)
        is PrimitiveTypeMirror.Binary -> (this as ByteString).compareTo(other as ByteString)
        is PrimitiveTypeMirror.Type -> compareTypeMirrors(dbTypeRegistry, this as TypeMirror, other as TypeMirror)
        is PrimitiveTypeMirror.Uuid -> (this as UUID).compareTo(other as UUID)
        is PrimitiveTypeMirror.V8ReferenceId -> (this as V8ReferenceId).compareTo(other as V8ReferenceId)
        is PrimitiveTypeMirror.Integer -> (this as Int).compareTo(other as Int)
        is PrimitiveTypeMirror.Long -> (this as Long).compareTo(other as Long)
        is StructuralTypeMirror -> {
            // Structures compare lexicographically: the first field pair that is unequal, or that
            // yields null, decides. Example: (1, "a") against (1, "b") gets 0 for the first field,
            // then the collator's negative result for the second.
            val x = this as StructuralValue
            val y = other as StructuralValue
            // It starts at 0, so structures with no fields compare as equal.
            var order: Int? = 0
            for ((xField, yField) in x.data.zipAll(y.data)) {
                order = xField.compareToDbOrder(collator, typeMirrorRegistry, dbTypeRegistry, respectNulls, yField)
                if (order == null || order != 0) {
                    break
                }
            }
            order
        }
        is UnknownTypeMirror -> error("Attempt to compare unknown type's values")
    }
}

/**
 * Must stay consistent with compareToDbOrder: strings hash by collation key, so values the
 * collator treats as equal also hash equally, and decimals hash without trailing zeros, so 1.0
 * and 1.00 do too.
 */
fun Any?.hashCodeDbOrder(collator: Collator): Int {
    // Structural values fold their field hashes with multiplier 31, so [null, null] gives
    // (0*31+0)*31+0 = 0. Types not listed fall back to their own hashCode.
    return when (this) {
        null -> 0
        is String -> {
            val ck = collator.getCollationKey(this)
            // Arrays.hashCode hashes the bytes' content, so equal keys from separate toByteArray
            // calls hash the same.
            Arrays.hashCode(ck.toByteArray())
        }
        is BigDecimal -> stripTrailingZeros().hashCode()
        is StructuralValue -> data.fold(0) { acc, elem -> acc * 31 + elem.hashCodeDbOrder(collator) }
        else -> hashCode()
    }
}

/**
 * Orders two mirrors by the ids the database type registry gives them. Anonymous structures have
 * no single id, and require rejects them with IllegalArgumentException.
 */
private fun compareTypeMirrors(
    dbTypeRegistry: IDbTypeRegistry,
    xType: TypeMirror,
    yType: TypeMirror
): Int {
    require(xType !is StructuralTypeMirror.Anonymous)
    require(yType !is StructuralTypeMirror.Anonymous)
    val xDbId = dbTypeRegistry.getDbTypeId(xType)
    val yDbId = dbTypeRegistry.getDbTypeId(yType)
    return xDbId.compareTo(yDbId)
}
