/*
 * Generates distinct names __S1, __S2 and so on from a per-instance counter.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.ShortName

class IncrementalSubqueryAliasCreator {
	private var selectIndex = 0

	fun newName(): ShortName {
		// Incrementing first makes the first name __S1.
		selectIndex++
		return ShortName.unqualified("__S$selectIndex")
	}
}
