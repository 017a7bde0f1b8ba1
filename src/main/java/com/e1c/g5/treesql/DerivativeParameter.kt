package com.e1c.g5.treesql

/**
 * Closed set of value kinds that can be registered as generated parameters.
 */
sealed class DerivativeParameter
