// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

/**
 * The primitive mirrors of one type system, one per supported nature, plus its [unknown] mirror.
 * Asking for an unsupported nature fails; [types] tells which natures are supported.
 */
class PrimitiveTypeMap(val typeSystemId: String, natures: Collection<PrimitiveTypeNature>) {
    val types: Map<PrimitiveTypeNature, PrimitiveTypeMirror> =
        natures.associateWithTo(java.util.EnumMap(PrimitiveTypeNature::class.java)) { PrimitiveTypeMirror.create(typeSystemId, it) }

    val unknown: UnknownTypeMirror = UnknownTypeMirror(typeSystemId)

    init {
        // Nullability of a domain is membership of the null mirror, so every type system has one.
        require(PrimitiveTypeNature.Null in types) { "Type system $typeSystemId has no Null type" }
    }

    operator fun get(nature: PrimitiveTypeNature): PrimitiveTypeMirror =
        types[nature] ?: throw IllegalArgumentException("Type system $typeSystemId has no $nature type")

    val null_: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Null)
    val boolean: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Boolean)
    val decimal: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Decimal)
    val string: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.String)
    val binary: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Binary)
    val localDate: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalDate)
    val localTime: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalTime)
    val localDateTime: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalDateTime)
    val instant: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Instant)
    val duration: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Duration)
    val type: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Type)

    override fun toString(): String = "PrimitiveTypeMap($typeSystemId: ${types.keys.joinToString()})"
}
