// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.utils

import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/**
 * The qualified names of one element, one per query language: a namespace shared by the languages
 * and a plain name in each of them.
 */
data class QNames(val namespace: String, val names: Term) {
    fun name(langAlias: LangAlias): String = names.inLang(langAlias)

    companion object {
        /** The namespace of the standard types. */
        const val STD_NAMESPACE = "std"
    }
}
