// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors.basevalues

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.V8ReferenceId
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import java.util.UUID
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * The single value of the Undefined type.
 */
object BaseUndefinedValue {
    override fun toString(): String = "Undefined"
}

/**
 * A value of a structural type: one value per field, in field order. Each value must belong to its
 * field's domain, unless that domain admits the unknown type.
 */
class StructuralValue(typeMap: PrimitiveTypeMap, typeMirror: StructuralTypeMirror, values: List<Any?>) {
    val type: StructuralTypeMirror = typeMirror
    val data: List<Any?> = values.toList()

    init {
        require(data.size == type.fields.size) { "$type expects ${type.fields.size} values, got ${data.size}" }
        type.fields.forEachIndexed { index, field ->
            val valueType = getTypeMirror(typeMap, data[index])
            require(valueType in field.typeDomain || typeMap.unknown in field.typeDomain) {
                "Value ${data[index]} of type $valueType doesn't fit field $field of $type"
            }
        }
    }

    override fun equals(other: Any?): Boolean = other is StructuralValue && type == other.type && data == other.data

    override fun hashCode(): Int = type.hashCode() * 31 + data.hashCode()

    override fun toString(): String = data.joinToString(", ", "$type(", ")")
}

/**
 * The mirror of the type of a base value; null has the null type.
 */
fun getTypeMirror(typeMap: PrimitiveTypeMap, value: Any?): TypeMirror = when (value) {
    null -> typeMap.null_
    is StructuralValue -> value.type
    else -> typeMap[
        when (value) {
            BaseUndefinedValue -> PrimitiveTypeNature.Undefined
            is Boolean -> PrimitiveTypeNature.Boolean
            is BigDecimal -> PrimitiveTypeNature.Decimal
            is Int -> PrimitiveTypeNature.Integer
            is Long -> PrimitiveTypeNature.Long
            is String -> PrimitiveTypeNature.String
            is ByteString -> PrimitiveTypeNature.Binary
            is LocalDate -> PrimitiveTypeNature.LocalDate
            is LocalTime -> PrimitiveTypeNature.LocalTime
            is LocalDateTime -> PrimitiveTypeNature.LocalDateTime
            is Instant -> PrimitiveTypeNature.Instant
            is Duration -> PrimitiveTypeNature.Duration
            is UUID -> PrimitiveTypeNature.Uuid
            is TypeMirror -> PrimitiveTypeNature.Type
            is V8ReferenceId -> PrimitiveTypeNature.V8ReferenceId
            else -> throw IllegalArgumentException("$value (${value.javaClass.name}) is not a base value")
        }
    ]
}
