// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types.misc.ns

import com.e1c.g5.datalayer.types.misc.SYS_NAMESPACE
import com.e1c.g5rt.types.utils.IHaveVisibilityScope
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.INamespaceContext.NsAvailability

/** The context of queries that the system itself builds: every namespace is open to them. */
object SystemNamespaceContext : INamespaceContext {
    override fun isVisible(item: IHaveVisibilityScope): Boolean = true

    override fun isAvailable(namespace: String, availability: NsAvailability): Boolean = true
}

/** The context of queries that users write: they do not see the internal namespace. */
object UserNamespaceContext : INamespaceContext {
    override fun isVisible(item: IHaveVisibilityScope): Boolean =
        isAvailable(item.name.namespace, item.name.name.nsAvailability)

    override fun isAvailable(namespace: String, availability: NsAvailability): Boolean = namespace != SYS_NAMESPACE
}
