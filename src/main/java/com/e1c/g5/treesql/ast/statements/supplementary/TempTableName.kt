package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.LongName

/** The name of a temp table that a statement creates, fills, indexes or drops. */
data class TempTableName(val value: LongName) {
    /**
     * Prints as the bare long name rather than the data class form.
     */
    override fun toString(): String = value.toString()
}
