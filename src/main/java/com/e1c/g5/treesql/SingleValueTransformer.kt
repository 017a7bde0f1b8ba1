package com.e1c.g5.treesql

/**
 * Transforms a single value.
 */
abstract class SingleValueTransformer : ValueTransformer() {
  /**
   * Takes one parameter value and returns the derived value; either may be null.
   */
  abstract fun transform(value: Any?): Any?
}
