// Stand-in for the platform's message localization: only the members this library calls.
package com.e1c.g5.i18n

/**
 * The Russian template of a message. A placeholder {n} stands for the n-th method parameter,
 * counted from zero.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuString(val value: String)
