/*
 * A serializable value pairing a column index with its string alias.
 */
package com.e1c.g5.treesql.lang.execution

import java.io.Serializable

data class DbColumn(
  val index: Int,
  val alias: String
) : Serializable
