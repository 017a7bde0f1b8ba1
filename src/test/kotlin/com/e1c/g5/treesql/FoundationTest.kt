/*
 * Checks that value-based view names get an & prefix and refuse namespaced names, and that message
 * templates fill their placeholders by parameter index.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.customsource.getValueBasedViewName
import com.e1c.g5.treesql.internal.lang.messages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FoundationTest {
    @Test
    fun valueBasedViewNameIsPrefixedAndNamespacedNamesAreRefused() {
        assertEquals("&X", getValueBasedViewName(ShortName.unqualified("X")).fullName)
        assertThrows<IllegalArgumentException> { getValueBasedViewName(ShortName.fromParts("ns", "X")) }
    }

    @Test
    fun messagePlaceholdersAreFilledByParameterIndex() {
        assertEquals("Поле \"X\" не найдено.", messages.field_not_found("X"))
        // The index 2 and the quoted table name fill separate placeholders, and the expected type
        // text is inserted as given.
        assertEquals("Некорректный тип параметра 2 (\"T\"). Ожидается тип \"Строка\".",
            messages.invalid_parameter_type(2, com.e1c.g5.datalayer.misc.LongName.unqualified("T"), "Строка"))
    }
}
