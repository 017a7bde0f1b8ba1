// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5rt.bytes.ByteString

/**
 * A reference to a row of a table: the code of the referenced table and the row id bytes.
 * References are ordered as the database orders them, by table code and then by id bytes.
 */
data class V8ReferenceId(val typeCode: Int, val id: ByteString) : Comparable<V8ReferenceId> {
    override fun compareTo(other: V8ReferenceId): Int =
        compareValuesBy(this, other, { it.typeCode }, { it.id })
}
