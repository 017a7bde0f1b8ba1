package com.e1c.g5.treesql.lang.functions

/**
 * The value is 2^30.
 */
@Suppress("unused", "PropertyName")
const val SUBSTRING_DEFAULT_END_POSITION: Int = 1073741824
