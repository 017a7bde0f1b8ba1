// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

import java.text.Collator
import java.util.Locale

private object SlowCheckSwitch

/**
 * Whether expensive consistency checks run: they are on when the JVM runs with assertions
 * enabled (-ea), as in tests.
 */
@JvmField
val DO_SLOW_CHECK: Boolean = SlowCheckSwitch::class.java.desiredAssertionStatus()

/** Like `check(condition())`, but evaluates the condition only when [DO_SLOW_CHECK] is on. */
inline fun checkStateSlow(condition: () -> Boolean) {
    if (DO_SLOW_CHECK) check(condition()) { "Slow state check failed" }
}

/** The collator for string comparisons in queries: Russian rules, case-insensitive. */
fun createDefaultCollator(): Collator =
    Collator.getInstance(Locale("ru", "RU")).apply { strength = Collator.SECONDARY }
