// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The mirror of a type whose values are tuples of field values (basevalues.StructuralValue). Each
 * field belongs to exactly one structure, which it knows as [StructuralTypeField.structuralType].
 */
abstract class StructuralTypeMirror(
    override val typeSystemId: String,
    fields: List<StructuralTypeField>,
) : TypeMirror() {
    val fields: List<StructuralTypeField> = fields.toList()

    init {
        this.fields.forEach { it.attachTo(this) }
    }

    val componentTypes: List<TypeMirrorDomain>
        get() = fields.map { it.typeDomain }

    fun getFieldIndex(name: ShortName): Int =
        fields.indexOfFirst { it.name == name || it.nameRu == name }
            .also { require(it >= 0) { "Structure $this has no field $name" } }

    /**
     * A tuple type, which has no name; its fields are numbered, and two tuple types are equal when
     * their component types are.
     */
    class Anonymous(typeSystemId: String, componentTypes: List<TypeMirrorDomain>) : StructuralTypeMirror(
        typeSystemId,
        componentTypes.mapIndexed { index, type -> StructuralTypeField(ShortName.unqualified("Field${index + 1}"), type) },
    ) {
        override fun getName(langAlias: LangAlias): LongName = LongName.unqualified(componentTypes.joinToString(", ", "(", ")"))

        override fun equals(other: Any?): Boolean =
            other is Anonymous && typeSystemId == other.typeSystemId && componentTypes == other.componentTypes

        override fun hashCode(): Int = componentTypes.hashCode()
    }

    /**
     * A named structure, such as an enumeration or a time zone; types of one kind are equal when
     * their names are.
     */
    open class Named(
        typeSystemId: String,
        val name: LongName,
        val nameRu: LongName,
        fields: List<StructuralTypeField>,
    ) : StructuralTypeMirror(typeSystemId, fields) {
        override fun getName(langAlias: LangAlias): LongName = when (langAlias) {
            LangAlias.English -> name
            LangAlias.Russian -> nameRu
        }

        override fun equals(other: Any?): Boolean =
            other is Named && javaClass == other.javaClass && typeSystemId == other.typeSystemId && name == other.name

        override fun hashCode(): Int = name.hashCode()
    }

    /**
     * A reference to the rows of the view [viewName]; its fields hold the parts of the reference.
     */
    class Reference(
        typeSystemId: String,
        name: LongName,
        nameRu: LongName,
        fields: List<StructuralTypeField>,
        override val viewName: LongName,
        override val isSpecialType: Boolean = false,
    ) : Named(typeSystemId, name, nameRu, fields), IReferenceTypeMirror
}

/**
 * A field of a structural type: its names, the domain of its values and the restrictions that a
 * value written to it must satisfy.
 */
class StructuralTypeField(
    val name: ShortName,
    val typeDomain: TypeMirrorDomain,
    val restrictions: List<StructuralTypeFieldRestriction> = emptyList(),
    val nameRu: ShortName = name,
) {
    lateinit var structuralType: StructuralTypeMirror
        private set

    internal fun attachTo(owner: StructuralTypeMirror) {
        check(!::structuralType.isInitialized) { "Field $name already belongs to $structuralType" }
        structuralType = owner
    }

    fun getName(langAlias: LangAlias): ShortName = when (langAlias) {
        LangAlias.English -> name
        LangAlias.Russian -> nameRu
    }

    override fun equals(other: Any?): Boolean = this === other || other is StructuralTypeField &&
        name == other.name && typeDomain == other.typeDomain && restrictions == other.restrictions &&
        ::structuralType.isInitialized == other::structuralType.isInitialized &&
        (!::structuralType.isInitialized || structuralType == other.structuralType)

    override fun hashCode(): Int = name.hashCode() * 31 + typeDomain.hashCode()

    override fun toString(): String = "$name: $typeDomain"
}
