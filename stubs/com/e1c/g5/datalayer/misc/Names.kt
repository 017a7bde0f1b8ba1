// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.util.Locale

/** Separates the namespace from the name proper, e.g. "std::Substring". */
const val NAMESPACE_SEPARATOR = "::"

/**
 * A name as written, case kept: its [namespace] (empty when the name is unqualified) and the name
 * proper.
 */
data class QName(val namespace: String, val name: String) {
    /** How the name is written: with its namespace or without it. */
    val nsAvailability: INamespaceContext.NsAvailability
        get() = if (namespace.isEmpty()) INamespaceContext.NsAvailability.Unqualified else INamespaceContext.NsAvailability.Qualified

    override fun toString(): String = if (namespace.isEmpty()) name else "$namespace$NAMESPACE_SEPARATOR$name"
}

/**
 * A case-insensitive name: two names are equal when their namespaces and plain names differ in
 * letter case only; they are ordered the same way. It prints as written.
 */
abstract class NamespacedName<N : NamespacedName<N>>(val name: QName) : Comparable<N> {
    private val key = name.namespace.lowercase(Locale.ROOT) + NAMESPACE_SEPARATOR + name.name.lowercase(Locale.ROOT)

    val namespace: String get() = name.namespace

    val namePlain: String get() = name.name

    /** The name with its namespace, if any. */
    val fullName: String get() = name.toString()

    /** The same name without its namespace. */
    abstract fun toUnqualified(): N

    override fun compareTo(other: N): Int = key.compareTo(other.key)

    override fun equals(other: Any?): Boolean =
        this === other || other != null && other.javaClass == javaClass && (other as NamespacedName<*>).key == key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = fullName
}

/** The name of a field, an alias, a parameter or a function. */
class ShortName(name: QName) : NamespacedName<ShortName>(name) {
    /** The full name, in double quotes unless it is a plain identifier. */
    val nameQuoted: String
        get() = if (isIdentifier(namePlain)) fullName else "\"$fullName\""

    override fun toUnqualified(): ShortName = if (namespace.isEmpty()) this else unqualified(namePlain)

    companion object {
        fun unqualified(name: String): ShortName = ShortName(QName("", name))

        fun fromParts(namespace: String, name: String): ShortName = ShortName(QName(namespace, name))

        private fun isIdentifier(s: String) =
            s.isNotEmpty() && !s[0].isDigit() && s.all { it.isLetterOrDigit() || it == '_' }
    }
}

/** The name of a table, a view or a type, whose plain part may hold dots. */
class LongName(name: QName) : NamespacedName<LongName>(name) {
    override fun toUnqualified(): LongName = if (namespace.isEmpty()) this else unqualified(namePlain)

    companion object {
        fun unqualified(name: String): LongName = LongName(QName("", name))
    }
}

/** Something named by a [ShortName]. */
interface IShortNamed

/**
 * Indexes [items] by their names in every language, each name both as it is and without its
 * namespace, so that an unqualified name finds the items of every namespace.
 */
fun <T, N : NamespacedName<N>> Collection<T>.createNamespaceAwareRegistry(nameOf: (T, LangAlias) -> N): Map<N, List<T>> {
    val result = LinkedHashMap<N, MutableList<T>>()
    for (item in this)
        LangAlias.values()
            .flatMap { nameOf(item, it).let { name -> listOf(name, name.toUnqualified()) } }
            .distinct()
            .forEach { result.getOrPut(it) { ArrayList() }.add(item) }
    return result
}
