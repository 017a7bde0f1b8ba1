package com.e1c.g5.treesql

import com.e1c.g5rt.types.IG5Type

/**
 * The declared type of a query parameter whose value is not given: the [types] its value (or each
 * value of a list) may have.
 */
sealed class ParameterType(val types: Set<IG5Type>)
