@file:JvmName("TypeSystemContextKt")

package com.e1c.g5.treesql.internal.lang.transformation.compound

/** Sets external connection context for the duration of [block], restoring the previous one afterwards. */
internal inline fun <T> ITypeSystemContext.withExternalConnectionId(
    externalConnectionId: Int?,
    block: () -> T,
): T {
    addExternalConnectionId(externalConnectionId)
    try {
        return block()
    } finally {
        popLastExternalConnectionId()
    }
}
