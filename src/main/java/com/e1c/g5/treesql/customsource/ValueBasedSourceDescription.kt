package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.views.impl.FieldData

/**
 * Describes the rows of a value-based source (a collection given as a parameter and used in FROM):
 * the fields each element yields. It is either the parameter's value itself or made from the
 * collection by an [IValueBasedSourceDescriptionGenerator].
 */
data class ValueBasedSourceDescription(val fields: List<FieldData>)
