package com.e1c.g5.treesql.customsource

/**
 * Makes the reader that turns the collection of a value-based source into rows: one list of field
 * values per element, in the order of the description's fields.
 */
fun interface IValueBasedSourceDataGetterFactory {
    /**
     * The values in each row line up with description.fields by position.
     */
    fun create(description: ValueBasedSourceDescription): (Collection<*>) -> List<List<Any?>>
}
