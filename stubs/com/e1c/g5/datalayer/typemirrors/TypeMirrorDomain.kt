// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

/**
 * The set of types an expression can take in the type system of [typeMap], with the qualifiers of
 * its decimal, string and binary members. The domain is nullable exactly when it holds the null
 * mirror. Domains are immutable and equal when their types and descriptors are equal.
 */
class TypeMirrorDomain private constructor(
    val typeMap: PrimitiveTypeMap,
    val typeSet: Set<TypeMirror>,
    private val descriptorMap: Map<PrimitiveTypeNature, TypeDescriptor>,
) {
    init {
        for (descriptor in descriptorMap.values) {
            require(typeMap[descriptor.nature] in typeSet) { "Descriptor $descriptor without its type in $typeSet" }
        }
    }

    val types: Sequence<TypeMirror>
        get() = typeSet.asSequence()

    val descriptors: Collection<TypeDescriptor>
        get() = descriptorMap.values

    val isNullable: Boolean
        get() = typeMap.null_ in typeSet

    operator fun contains(type: TypeMirror): Boolean = type in typeSet

    fun typeDescriptor(nature: PrimitiveTypeNature): TypeDescriptor? = descriptorMap[nature]

    fun typeDescriptor(type: PrimitiveTypeMirror): TypeDescriptor? = descriptorMap[type.nature]

    fun decimalDescriptor(): DecimalTypeDescriptor? = descriptorMap[PrimitiveTypeNature.Decimal] as DecimalTypeDescriptor?

    fun stringDescriptor(): StringTypeDescriptor? = descriptorMap[PrimitiveTypeNature.String] as StringTypeDescriptor?

    fun binaryDescriptor(): BinaryTypeDescriptor? = descriptorMap[PrimitiveTypeNature.Binary] as BinaryTypeDescriptor?

    /**
     * Replaces the descriptor of its nature; the domain must hold the type it describes.
     */
    fun with(descriptor: TypeDescriptor): TypeMirrorDomain =
        TypeMirrorDomain(typeMap, typeSet, descriptorMap + (descriptor.nature to descriptor))

    fun makeNullable(): TypeMirrorDomain =
        if (isNullable) this else TypeMirrorDomain(typeMap, typeSet + typeMap.null_, descriptorMap)

    fun makeNonNullable(): TypeMirrorDomain =
        if (isNullable) TypeMirrorDomain(typeMap, typeSet - typeMap.null_, descriptorMap) else this

    override fun equals(other: Any?): Boolean =
        this === other || other is TypeMirrorDomain && typeSet == other.typeSet && descriptorMap == other.descriptorMap

    override fun hashCode(): Int = typeSet.hashCode() * 31 + descriptorMap.hashCode()

    /**
     * For example {Number(10, 2) | String(unlimited) | Null}.
     */
    override fun toString(): String = typeSet.joinToString(" | ", "{", "}") { type ->
        val descriptor = (type as? PrimitiveTypeMirror)?.let { descriptorMap[it.nature] }
        if (descriptor == null) "$type" else "$type(${descriptor.toShortDebugString()})"
    }

    companion object {
        fun create(typeMap: PrimitiveTypeMap, baseTypeMirror: TypeMirror, typeDescriptor: TypeDescriptor? = null): TypeMirrorDomain =
            create(typeMap, false, baseTypeMirror, typeDescriptor)

        /**
         * A domain of one type, plus the null type when [isNullable].
         */
        fun create(
            typeMap: PrimitiveTypeMap,
            isNullable: Boolean,
            baseTypeMirror: TypeMirror,
            typeDescriptor: TypeDescriptor? = null,
        ): TypeMirrorDomain = create(
            typeMap,
            if (isNullable) listOf(baseTypeMirror, typeMap.null_) else listOf(baseTypeMirror),
            listOfNotNull(typeDescriptor),
        )

        fun create(typeMap: PrimitiveTypeMap, typeSet: Collection<TypeMirror>, descriptors: Collection<TypeDescriptor> = emptyList()): TypeMirrorDomain =
            TypeMirrorDomain(typeMap, LinkedHashSet(typeSet), descriptors.associateBy { it.nature })

        /**
         * The union of the domains: every type of any of them, with the descriptors of a nature
         * merged into the smallest one that includes them all.
         */
        fun simpleMerge(typeMap: PrimitiveTypeMap, domains: Iterable<TypeMirrorDomain>): TypeMirrorDomain {
            val typeSet = LinkedHashSet<TypeMirror>()
            val descriptors = LinkedHashMap<PrimitiveTypeNature, TypeDescriptor>()
            for (domain in domains) {
                typeSet += domain.typeSet
                for (descriptor in domain.descriptors) {
                    descriptors.merge(descriptor.nature, descriptor, TypeDescriptor::merge)
                }
            }
            return TypeMirrorDomain(typeMap, typeSet, descriptors)
        }

        fun simpleMerge(typeMap: PrimitiveTypeMap, vararg domains: TypeMirrorDomain): TypeMirrorDomain =
            simpleMerge(typeMap, domains.asList())
    }
}
