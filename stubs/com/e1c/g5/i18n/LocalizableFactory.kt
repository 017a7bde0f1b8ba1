// Stand-in for the platform's message localization: only the members this library calls.
package com.e1c.g5.i18n

import java.lang.reflect.Method
import java.lang.reflect.Proxy

object LocalizableFactory {
    private val PLACEHOLDER = Regex("""\{(\d+)}""")

    /**
     * Implements a [Localizable] interface: each method returns its [RuString] template with every
     * {n} replaced by the n-th argument rendered with toString. Quotes and other text stay as
     * written; a placeholder past the last argument is left as is.
     */
    fun <T> create(type: Class<T>): T {
        require(type.isInterface && type.isAnnotationPresent(Localizable::class.java)) {
            "${type.name} is not a @Localizable interface"
        }
        val templates: Map<Method, String> = type.methods.associateWith { method ->
            requireNotNull(method.getAnnotation(RuString::class.java)) { "${type.name}.${method.name} has no @RuString" }.value
        }
        val proxy = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val template = templates[method]
            when {
                template != null -> format(template, args ?: emptyArray())
                method.name == "equals" -> self === args!![0]
                method.name == "hashCode" -> System.identityHashCode(self)
                method.name == "toString" -> "${type.name}@localizable"
                else -> throw UnsupportedOperationException(method.toString())
            }
        }
        return type.cast(proxy)
    }

    private fun format(template: String, args: Array<out Any?>): String =
        PLACEHOLDER.replace(template) { match ->
            match.groupValues[1].toIntOrNull()?.takeIf { it < args.size }?.let { args[it].toString() } ?: match.value
        }
}
