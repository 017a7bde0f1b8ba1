// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/**
 * The image of a type in one type system, identified by [typeSystemId]: mirrors of different type
 * systems are never equal. The kinds are closed, so a `when` over primitive, structural and
 * unknown mirrors needs no else branch.
 */
sealed class TypeMirror {
    abstract val typeSystemId: String

    abstract fun getName(langAlias: LangAlias): LongName

    /**
     * A special type is ordered by its own values rather than by the default order of a view.
     */
    open val isSpecialType: Boolean
        get() = false

    final override fun toString(): String = getName(LangAlias.English).fullName
}

/**
 * The type of an expression whose type cannot be determined, such as an untyped parameter.
 */
data class UnknownTypeMirror(override val typeSystemId: String) : TypeMirror() {
    override fun getName(langAlias: LangAlias): LongName = LongName.unqualified(UNKNOWN.inLang(langAlias))

    private companion object {
        val UNKNOWN = Term.term("Unknown", "Неизвестный")
    }
}

/**
 * A mirror of a reference type, whose values point at rows of the view [viewName]. References are
 * ordered by view name, which fixes the order of per-type alternatives.
 */
interface IReferenceTypeMirror : Comparable<IReferenceTypeMirror> {
    val viewName: LongName

    override fun compareTo(other: IReferenceTypeMirror): Int = viewName.fullName.compareTo(other.viewName.fullName)
}
