// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.utils.common

/**
 * A word of the query language spelled in English and in Russian.
 */
class Term private constructor(private val english: String, private val russian: String) {
    fun en(): String = english

    fun ru(): String = russian

    fun inLang(langAlias: LangAlias): String = when (langAlias) {
        LangAlias.English -> english
        LangAlias.Russian -> russian
    }

    override fun equals(other: Any?): Boolean = other is Term && english == other.english && russian == other.russian

    override fun hashCode(): Int = 31 * english.hashCode() + russian.hashCode()

    override fun toString(): String = english

    companion object {
        fun term(en: String, ru: String): Term = Term(en, ru)
    }
}
