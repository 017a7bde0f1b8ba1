package com.e1c.g5.treesql

/**
 * Transforms a pair of values into one.
 */
abstract class ValuePairTransformer : ValueTransformer() {
  /**
   * Combines two parameter values into one derived value; any of them may be null.
   */
  abstract fun transform(first: Any?, second: Any?): Any?
}
