/*
 * Sealed base for parameter slices, carrying the domain parameter name and a derivative flag.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.misc.ShortName

sealed class ParameterSlice {
    abstract val domainName: ShortName
    abstract val derivative: Boolean
}
