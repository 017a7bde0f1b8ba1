// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.G5SimpleType
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset

object InstantG5Type : G5SimpleType("Instant", "Момент") {
    /** The smallest instant: the smallest date-time taken at UTC. */
    val MIN_VALUE: Instant = DateTimeG5Type.MIN_VALUE.toInstant(ZoneOffset.UTC)
}
