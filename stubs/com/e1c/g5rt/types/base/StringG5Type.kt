// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.G5SimpleType

object StringG5Type : G5SimpleType("String", "Строка")
