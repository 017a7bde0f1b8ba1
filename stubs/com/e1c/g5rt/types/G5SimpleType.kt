// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types

import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.Term

/**
 * A standard type without parameters, named in English and Russian. Its id is the qualified
 * English name, e.g. "std::Boolean".
 */
abstract class G5SimpleType(en: String, ru: String) : IG5Type {
    override val spec: G5TypeSpec = G5TypeSpec(QNames(QNames.STD_NAMESPACE, Term.term(en, ru)), "${QNames.STD_NAMESPACE}::$en")

    override fun toString(): String = spec.uniqueId
}
