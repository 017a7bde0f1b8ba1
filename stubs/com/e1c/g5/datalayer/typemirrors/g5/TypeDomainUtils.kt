// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors.g5

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5rt.types.IG5Type

/**
 * Translates between the type domains of host fields and the type mirror domains of expressions.
 */
object TypeDomainUtils {
    /**
     * Host numbers have no qualifiers, so they get the widest number a database column can hold.
     */
    private val UNQUALIFIED_NUMBER = DecimalTypeDescriptor.create(38, 38)

    /**
     * A host length of 0 means no limit.
     */
    private fun length(value: Int): Length = if (value == 0) Length.Unlimited else Length.Limited.create(value, isExact = false)

    fun translateTypeDomain(typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, typeDomain: TypeDomain): TypeMirrorDomain {
        val typeSet = typeDomain.types.map { typeMirrorRegistry.getTypeMirror(it) }
        val descriptors = typeSet.mapNotNull {
            when ((it as? PrimitiveTypeMirror)?.nature) {
                PrimitiveTypeNature.Decimal -> UNQUALIFIED_NUMBER
                PrimitiveTypeNature.String -> StringTypeDescriptor.create(length(typeDomain.stringQualifier().length))
                PrimitiveTypeNature.Binary -> BinaryTypeDescriptor.create(length(typeDomain.bytesQualifier().length))
                else -> null
            }
        }
        return TypeMirrorDomain.create(typeMirrorRegistry.typeMap, typeSet, descriptors)
    }

    /**
     * Only string and binary lengths survive, as the host domain has no other qualifiers; the
     * unknown type has no host type and is dropped.
     */
    fun translateTypeDomain(typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, typeDomain: TypeMirrorDomain): TypeDomain {
        fun Length?.toHost() = (this as? Length.Limited)?.value ?: 0
        return TypeDomain(
            typeDomain.typeSet.filter { it !is UnknownTypeMirror }.mapTo(LinkedHashSet()) { typeMirrorRegistry.getHostType(it) },
            typeDomain.stringDescriptor()?.length.toHost(),
            typeDomain.binaryDescriptor()?.length.toHost(),
        )
    }
}
