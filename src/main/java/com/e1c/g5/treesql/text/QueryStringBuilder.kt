package com.e1c.g5.treesql.text

import com.e1c.g5.datalayer.misc.NamespacedName
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/**
 * Collects query text written in [langAlias]. A nested builder (for a subquery) indents the lines
 * it starts by one more step than this one.
 */
class QueryStringBuilder(val langAlias: LangAlias, private val indent: Int = 0) {
    private val text = StringBuilder()

    /**
     * Each append returns the builder so calls chain.
     */
    fun append(value: String): QueryStringBuilder = also { text.append(value) }

    /** A keyword or term, spelled in the builder's language. */
    fun append(term: Term): QueryStringBuilder = append(term.inLang(langAlias))

    /** A name with its namespace, if any; nothing for null. */
    fun append(name: NamespacedName<*>?): QueryStringBuilder = name?.let { append(it.fullName) } ?: this

    /** Starts a new line at this builder's indent. */
    fun newLine(): QueryStringBuilder = append("\n" + INDENT.repeat(indent))

    /**
     * The nested builder has the same language and empty text; its owner pastes the text in.
     */
    fun nested(): QueryStringBuilder = QueryStringBuilder(langAlias, indent + 1)

    override fun toString(): String = text.toString()

    private companion object {
        const val INDENT = "    "
    }
}
