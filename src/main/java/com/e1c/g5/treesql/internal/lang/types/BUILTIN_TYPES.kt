/*
 * Gathers the six built-in simple types, from string to null, into one fixed list that can seed a
 * type registry.
 */
package com.e1c.g5.treesql.internal.lang.types

import com.e1c.g5rt.types.G5SimpleType
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.base.TypeG5Type
import com.e1c.g5rt.types.base.UndefinedG5Type

val BUILTIN_TYPES: List<G5SimpleType> = listOf(
    StringG5Type,
    NumberG5Type,
    BooleanG5Type,
    TypeG5Type,
    UndefinedG5Type,
    NullG5Type
)
