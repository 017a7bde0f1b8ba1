package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal

/**
 * The type of a constant base value: the type of the value alone, sized to the value, e.g.
 * 12.50 gives Number(4, 2), "abc" gives String(3) and null gives the null type.
 */
object ValueTypeDomainDeterminer {
    fun inferTypeDomain(typeMap: PrimitiveTypeMap, value: Any?): TypeMirrorDomain {
        // For a BigDecimal the arguments are its integer digits and its fraction digits, neither
        // below 0. For example, 1E+3 (precision 1, scale -3) gives 4 and 0, and 0.05 (precision 1,
        // scale 2) gives 0 and 2.
        val descriptor = when (value) {
            // A negative scale (1E+3) has no fraction; its integer digits include the zeros.
            is BigDecimal -> DecimalTypeDescriptor.create(maxOf(value.precision() - value.scale(), 0), maxOf(value.scale(), 0))
            is String -> StringTypeDescriptor.create(Length.Limited.create(value.length, isExact = false))
            is ByteString -> BinaryTypeDescriptor.create(Length.Limited.create(value.size(), isExact = false))
            else -> null
        }
        // Only numbers, strings and binaries have a size, so any other value gets just its type
        // mirror with no descriptor.
        return TypeMirrorDomain.create(typeMap, getTypeMirror(typeMap, value), descriptor)
    }
}
