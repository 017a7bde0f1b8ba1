package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ExpressionValidator
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek

/** Plays the library's caller: validates expressions over a view and prints what comes back. */
fun main() {
    val validator = ExpressionValidator(MiniParserFactory, VIEW_PROVIDER, ExampleTypeMirrorRegistry, ExampleBaseValueConverter,
        LangAlias.English, DayOfWeek.MONDAY)
    for (text in listOf("T.Price * 2 + 1", "T.Missing")) {
        val from = listOf(NamedFromListItem(LongName.unqualified("Products"), ShortName.unqualified("T")))
        when (val result = validator.validate(text, from)) {
            is ExpressionValidator.ValidationResult.Success -> println("$text: ${result.typeDomain.types}")
            is ExpressionValidator.ValidationResult.Error -> println("$text: ${result.message}")
        }
    }
}
