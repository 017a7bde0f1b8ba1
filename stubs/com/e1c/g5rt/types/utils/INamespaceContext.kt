// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.utils

/**
 * Decides which named elements a query written in some context may see.
 */
interface INamespaceContext {
    /**
     * How a name is written: with its namespace or without it.
     */
    enum class NsAvailability {
        Qualified,
        Unqualified
    }

    fun isVisible(item: IHaveVisibilityScope): Boolean

    /**
     * Whether elements of [namespace] may be referred to by a name written as [availability] tells.
     */
    fun isAvailable(namespace: String, availability: NsAvailability): Boolean
}
