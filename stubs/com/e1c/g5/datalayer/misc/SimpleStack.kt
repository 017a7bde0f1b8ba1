// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

/**
 * A stack that is never empty: [initial] lies at the bottom and cannot be left.
 */
class SimpleStack<T>(initial: T) {
    private val items = arrayListOf(initial)

    /** The innermost entered value, or the initial one. */
    val current: T
        get() = items.last()

    /** How many values are entered above the initial one. */
    val currentLevel: Int
        get() = items.size - 1

    fun enter(value: T) {
        items.add(value)
    }

    fun leave() {
        check(items.size > 1) { "Leaving more levels than entered" }
        items.removeAt(items.size - 1)
    }
}
