/*
 * Declares localizable error texts for invalid date and time components: hour, minute, second,
 * year, month and day. Each method carries its Russian text in an annotation.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

@Localizable
interface IMessageList {
    @RuString("Некорректное значение часа.")
    fun invalid_hour_value(): String

    @RuString("Некорректное значение минуты.")
    fun invalid_minute_value(): String

    @RuString("Некорректное значение секунды.")
    fun invalid_second_value(): String

    @RuString("Некорректное значение года.")
    fun invalid_year_value(): String

    @RuString("Некорректное значение месяца.")
    fun invalid_month_value(): String

    @RuString("Некорректное значение дня.")
    fun invalid_day_value(): String
}

/**
 * Built once by LocalizableFactory from this interface and visible only within the module.
 */
internal val messages : IMessageList = LocalizableFactory.create(IMessageList::class.java)
