/*
 * Sealed and Serializable, and each subclass must define equals and hashCode.
 */
package com.e1c.g5.treesql

import java.io.Serializable

/**
 * Transforms parameter values.
 */
sealed class ValueTransformer : Serializable {
  abstract override fun equals(other: Any?): Boolean

  abstract override fun hashCode(): Int
}
