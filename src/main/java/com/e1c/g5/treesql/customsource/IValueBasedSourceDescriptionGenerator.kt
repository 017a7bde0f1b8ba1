package com.e1c.g5.treesql.customsource

/**
 * Describes the rows of a collection given as a value-based source.
 */
fun interface IValueBasedSourceDescriptionGenerator {
    /**
     * Used when the parameter's value is a collection rather than a description.
     */
    fun generate(collection: Collection<*>): ValueBasedSourceDescription
}
