// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types

import com.e1c.g5rt.types.utils.QNames

/**
 * What identifies a type: its names in each language and an id that does not depend on language.
 */
class G5TypeSpec(val qNames: QNames, val uniqueId: String)
