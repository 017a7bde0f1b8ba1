// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.types.IG5Type

/** The type of references to the rows of a view. */
interface IReferenceType : IG5Type {
    val viewName: LongName
}
