@file:JvmName("SlicedLiteralTextGeneratorKt")

package com.e1c.g5.treesql.lang.transformation.compound.text

/**Транслятор скалярного объекта нарезки.*/
fun getSlicedLiteral(value: Any?) = SlicedLiteralTextGenerator.visit(value)
