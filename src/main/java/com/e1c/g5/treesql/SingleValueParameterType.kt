/*
 * Parameter type for a single value, built from a set of IG5Type.
 */
package com.e1c.g5.treesql

import com.e1c.g5rt.types.IG5Type

class SingleValueParameterType(types: Set<IG5Type>) : ParameterType(types)
