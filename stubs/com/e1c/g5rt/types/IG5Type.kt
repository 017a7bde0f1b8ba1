// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types

import com.e1c.g5.datalayer.types.getName
import com.e1c.g5rt.utils.common.LangAlias

/**
 * A type of the host language. Its name in a language is the extension
 * `com.e1c.g5.datalayer.types.getName`.
 */
interface IG5Type {
    val spec: G5TypeSpec

    /**
     * The type as written in the given language: its qualified name.
     */
    fun getSignature(langAlias: LangAlias): String = getName(langAlias).fullName
}
