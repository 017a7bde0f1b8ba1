// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

sealed class IndexValidationError {
    data class ColumnsError(val currentColumnsQuantity: Int, val maxColummnsQuantity: Int) : IndexValidationError()

    /**
     * Sizes are in bytes.
     */
    data class SizeError(val currentSize: Int, val maxSize: Int) : IndexValidationError()

    /**
     * A field of [typeDomain] stores values of [type] in a column of unlimited size.
     */
    data class UnsupportedTypeError(val typeDomain: TypeMirrorDomain, val type: TypeMirror) : IndexValidationError()
}

data class IndexValidationResult(val error: IndexValidationError?)

/**
 * Checks that the database columns of index fields fit a database index: every column has a
 * limited size, and there are at most [maxColumnsQuantity] columns of at most [maxSize] bytes in all.
 */
class IndexValidator(
    private val typesMapping: ITypesMapping,
    private val maxColumnsQuantity: Int = 16,
    private val maxSize: Int = 900,
) {
    /**
     * The first unsupported type wins over the column count, which wins over the size.
     */
    fun validateIndexFields(typeDomains: List<TypeMirrorDomain>): IndexValidationResult {
        var columns = 0
        var size = 0
        for (typeDomain in typeDomains)
            for ((slot, essences) in typesMapping.getEssences(typeDomain).withIndex())
                for (essence in essences) {
                    val descriptor = typesMapping.getEssenceTypeDescriptor(typeDomain, slot, essence)
                    size += getColumnSize(essence.valueNature, descriptor)
                        ?: return IndexValidationResult(
                            IndexValidationError.UnsupportedTypeError(typeDomain, getColumnType(typeDomain, slot, essence))
                        )
                    columns++
                }
        return IndexValidationResult(
            when {
                columns > maxColumnsQuantity -> IndexValidationError.ColumnsError(columns, maxColumnsQuantity)
                size > maxSize -> IndexValidationError.SizeError(size, maxSize)
                else -> null
            }
        )
    }

    /**
     * The type whose values the column holds: a primitive type of its nature in slot 0, the
     * structure in the slots of structure fields.
     */
    private fun getColumnType(typeDomain: TypeMirrorDomain, slot: Int, essence: IDbFieldEssence): TypeMirror =
        typeDomain.types.firstOrNull {
            if (slot == 0) (it as? PrimitiveTypeMirror)?.nature == essence.valueNature else it is StructuralTypeMirror
        } ?: typeDomain.types.first()

    private companion object {
        val FIXED_SIZES = mapOf(
            PrimitiveTypeNature.Null to 0,
            PrimitiveTypeNature.Undefined to 0,
            PrimitiveTypeNature.Boolean to 1,
            PrimitiveTypeNature.Integer to 4,
            PrimitiveTypeNature.Long to 8,
            PrimitiveTypeNature.LocalDate to 3,
            PrimitiveTypeNature.LocalTime to 5,
            PrimitiveTypeNature.LocalDateTime to 8,
            PrimitiveTypeNature.Instant to 8,
            PrimitiveTypeNature.Duration to 8,
            PrimitiveTypeNature.Uuid to 16,
            PrimitiveTypeNature.Type to 16,
            PrimitiveTypeNature.V8ReferenceId to 16,
        )

        /**
         * Null for a column of unlimited size. Strings take 2 bytes a character; a number takes 5,
         * 9, 13 or 17 bytes as its precision grows, and the widest when it has no descriptor.
         */
        fun getColumnSize(nature: PrimitiveTypeNature, descriptor: TypeDescriptor?): Int? = when (nature) {
            PrimitiveTypeNature.Decimal -> ((descriptor as? DecimalTypeDescriptor)?.length ?: 38).let {
                when {
                    it <= 9 -> 5
                    it <= 19 -> 9
                    it <= 28 -> 13
                    else -> 17
                }
            }
            PrimitiveTypeNature.String -> (descriptor as? StringTypeDescriptor)?.length?.limit()?.let { it * 2 }
            PrimitiveTypeNature.Binary -> (descriptor as? BinaryTypeDescriptor)?.length?.limit()
            else -> FIXED_SIZES.getValue(nature)
        }

        fun Length.limit(): Int? = (this as? Length.Limited)?.value
    }
}
