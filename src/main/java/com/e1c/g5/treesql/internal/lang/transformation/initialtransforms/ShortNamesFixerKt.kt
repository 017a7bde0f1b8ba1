@file:JvmName("ShortNamesFixerKt")

package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * With throwException false the error is returned instead of thrown, so callers can collect it;
 * null means the name is acceptable.
 */
internal fun checkShortName(namespaceContext: INamespaceContext, position: TextPosition?, name: ShortName, throwException: Boolean = true): TreeSqlValidationException? {
    // Namespaced names are allowed only in the system namespace context; a name with an empty
    // namespace always passes.
    if (namespaceContext !is SystemNamespaceContext && name.namespace.isNotEmpty()) {
        val ex = TreeSqlValidationException(position, messages.namespace_not_allowed_here(name.fullName))
        if (throwException) {
            throw ex
        }
        return ex
    }
    return null
}
