// Stand-in for the platform's message localization: only the members this library calls.
package com.e1c.g5.i18n

/**
 * Marks an interface whose methods yield user-facing messages; [LocalizableFactory] implements it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Localizable
