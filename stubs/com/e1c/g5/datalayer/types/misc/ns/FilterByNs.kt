// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types.misc.ns

import com.e1c.g5.datalayer.misc.QName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.INamespaceContext.NsAvailability
import com.e1c.g5rt.types.utils.QNames

/** The fields that the context lets a name written as [availability] tells refer to. */
fun <T : IField> Sequence<T>.filterByNs(namespaceContext: INamespaceContext, availability: NsAvailability): Sequence<T> =
    filter { namespaceContext.isAvailable(it.name.namespace, availability) }

/** The views that the context lets a name written as [availability] tells refer to. */
fun <T : INamedView> filterByNs(views: List<T>, namespaceContext: INamespaceContext, availability: NsAvailability): List<T> =
    views.filter { namespaceContext.isAvailable(it.name.namespace, availability) }

/**
 * Like [filterByNs], for a query of the owner [ownerName]: an unqualified [name] means the
 * owner's own views, of its namespace, when there are such candidates.
 */
fun <T : INamedView> filterByNsAndOwner(
    views: List<T>,
    namespaceContext: INamespaceContext,
    availability: NsAvailability,
    ownerName: QNames,
    name: QName,
): List<T> {
    val available = filterByNs(views, namespaceContext, availability)
    if (name.namespace.isNotEmpty())
        return available
    return views.filter { it.name.namespace.equals(ownerName.namespace, ignoreCase = true) }.ifEmpty { available }
}
