// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

/**
 * Turns names into plain ASCII identifiers (letters, digits and '_'). A name always gets the same
 * identifier, and different names never share one: a clash gets a numeric suffix.
 */
class NameTranslatorWithUniquenessControl {
    private val translated = HashMap<ShortName, String>()
    private val used = HashSet<String>()

    /** [defaultName] stands in when the name has no usable characters or starts with a digit. */
    fun translate(name: ShortName, defaultName: String): String = translated.getOrPut(name) {
        val plain = name.namePlain.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
        val base = if (plain.isEmpty() || plain[0].isDigit()) defaultName + plain else plain
        generateSequence(1) { it + 1 }
            .map { if (it == 1) base else "$base$it" }
            .first { used.add(it.lowercase()) }
    }
}
