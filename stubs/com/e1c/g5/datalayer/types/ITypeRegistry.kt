// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.types.IG5Type

/** Finds types by name and by unique id. */
interface ITypeRegistry {
    /** Types with the name, qualified or not, in either language. */
    fun find(name: LongName): List<IG5Type>

    fun findById(id: String): IG5Type?
}
