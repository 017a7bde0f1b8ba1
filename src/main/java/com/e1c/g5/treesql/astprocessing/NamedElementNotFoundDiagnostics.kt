package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Explains why a name written in a query found candidate elements but none that the namespace
 * context lets it refer to.
 */
object NamedElementNotFoundDiagnostics {
    /** How one kind of element (tables, types) is named and reported. */
    interface IErrorMessageStrategy<in T> {
        /**
         * The name in [langAlias] whose namespace is checked for availability and shown in the
         * message.
         */
        fun getName(element: T, langAlias: LangAlias): LongName

        /** The message for [name] when no candidate is there at all. */
        fun notFound(name: LongName): String

        /** The message for a candidate named [elementName] whose [namespace] the context does not open. */
        fun namespaceIsNotImported(elementName: LongName, namespace: String): String
    }

    /**
     * Throws the exception made by [exceptionFactory] at [errorPosition]: about the first candidate
     * whose namespace is not available for [name] as written, or that nothing is found.
     */
    fun <T> reportNoSuitableNamedElements(
        candidates: Collection<T>,
        namespaceContext: INamespaceContext,
        langAlias: LangAlias,
        name: LongName,
        errorPosition: TextPosition?,
        messageStrategy: IErrorMessageStrategy<T>,
        exceptionFactory: (TextPosition?, String) -> Exception
    ): Nothing {
        // Lazy, so getName runs only up to the first unavailable candidate. Availability is judged
        // with the nsAvailability of the name as written, not of the candidate. Empty candidates,
        // or all available, give the notFound message.
        val message = candidates.asSequence()
            .map { messageStrategy.getName(it, langAlias) }
            .firstOrNull { !namespaceContext.isAvailable(it.namespace, name.name.nsAvailability) }
            ?.let { messageStrategy.namespaceIsNotImported(it, it.namespace) }
            ?: messageStrategy.notFound(name)
        // Always throws. The Nothing return lets callers use the call where a value is expected.
        throw exceptionFactory(errorPosition, message)
    }
}
