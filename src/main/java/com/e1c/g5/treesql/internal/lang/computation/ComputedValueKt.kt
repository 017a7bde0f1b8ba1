package com.e1c.g5.treesql.internal.lang.computation

/**
 * Null result with the target type taken from the call site.
 */
internal fun <TMain : Any> nullResult(): ComputedValue<TMain> = ComputedValue(null)
