@file:JvmName("AbstractDateRestrictedValueTransformKt")

package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import java.util.UUID

/**
 * Prints one randomly generated UUID to standard output and exits.
 */
fun main() {
    val uuid = UUID.randomUUID()
    println(uuid)
}
