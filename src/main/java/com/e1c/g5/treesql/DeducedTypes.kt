package com.e1c.g5.treesql

/**
 * The types deduced for a query parameter, and whether it is used as a list (in an IN list).
 */
data class DeducedTypes<out T>(val types: T, var isList: Boolean = false)
