/*
 * Sealed root, so its subclasses, such as SingleValueValidatorBinding, sit in this package.
 */
package com.e1c.g5.treesql

sealed class ValueValidatorBinding
