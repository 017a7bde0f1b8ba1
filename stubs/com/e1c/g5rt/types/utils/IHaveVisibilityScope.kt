// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.utils

import com.e1c.g5.datalayer.misc.ShortName

/**
 * An element whose visibility in a namespace context follows from the namespace of its name.
 */
interface IHaveVisibilityScope {
    val name: ShortName
}
