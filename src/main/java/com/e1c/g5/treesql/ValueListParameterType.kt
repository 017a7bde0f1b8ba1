/*
 * Parameter type for a value list, built from a set of IG5Type.
 */
package com.e1c.g5.treesql

import com.e1c.g5rt.types.IG5Type

class ValueListParameterType(types: Set<IG5Type>) : ParameterType(types)
