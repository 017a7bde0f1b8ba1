// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

import com.e1c.g5rt.types.utils.QNames

/** The element on whose behalf a query is compiled. */
data class OwnerContext(val ownerName: QNames)
