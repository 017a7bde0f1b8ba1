/*
 * Data class that identifies a value parameter slice by domain name, derivative flag, slot and
 * field essence.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName

internal data class ValueParameterSlice(
    override val domainName: ShortName,
    override val derivative: Boolean,
    val slot: Int,
    val essence: IDbFieldEssence,
) : ParameterSlice()
