/*
 * Each constant pairs an English spelling (first argument of Term.term) with a Russian one
 * (second), both in one-word PascalCase, unlike the uppercase keywords of QueryTerms.
 */
package com.e1c.g5.treesql.domain

import com.e1c.g5rt.utils.common.Term

/**
 * Names of the parameters of the built-in functions, in English and Russian. They name a parameter
 * in signatures and in messages about it.
 */
object QueryParamTerms {
    val VALUE = Term.term("Value", "Значение")
    val VALUES = Term.term("Values", "Значения")
    /**
     * VALUE1 and VALUE2 are separate terms from VALUE, so one signature can name two value
     * parameters without a clash.
     */
    val VALUE1 = Term.term("Value1", "Значение1")
    val VALUE2 = Term.term("Value2", "Значение2")
    val STRING = Term.term("String", "Строка")
    val SUBSTRING = Term.term("Substring", "Подстрока")
    val START_INDEX = Term.term("StartIndex", "НачальныйИндекс")
    val END_INDEX = Term.term("EndIndex", "КонечныйИндекс")
    /**
     * FIRST_CHAR_NUMBER is a term of its own beside START_INDEX and END_INDEX; they are separate
     * objects, not aliases of each other.
     */
    val FIRST_CHAR_NUMBER = Term.term("FirstCharNumber", "НомерПервогоСимвола")
    val LENGTH = Term.term("Length", "Длина")
    val SCALE = Term.term("Scale", "Точность")
    val REPLACEMENT = Term.term("Replacement", "Замена")
    val CONDITION = Term.term("Condition", "Условие")
    val MESSAGE = Term.term("Message", "Сообщение")
    /**
     * The Russian spellings here and in NULL_TYPE_IS_NULL keep the Latin words Json and Null
     * inside them.
     */
    val MESSAGE_IS_JSON = Term.term("MessageIsJson", "СообщениеВJson")
    val NULL_TYPE_IS_NULL = Term.term("NullTypeIsNull", "ТипNullКакNull")
    val DATE_VALUE = Term.term("Date", "Дата")
    val TIME_VALUE = Term.term("Time", "Время")
    val DATETIME_VALUE = Term.term("DateTime", "ДатаВремя")
    val INSTANT_VALUE = Term.term("Instant", "Момент")
    val DURATION_VALUE = Term.term("Duration", "Длительность")
    val TIME_ZONE_VALUE = Term.term("TimeZone", "ЧасовойПояс")
    val DAY_OF_WEEK = Term.term("DayOfWeek", "ДеньНедели")
    val BEGIN_OF_WEEK = Term.term("BeginOfWeek", "НачалоНедели")
    val YEAR = Term.term("Year", "Год")
    val MONTH = Term.term("Month", "Месяц")
    val DAY = Term.term("Day", "День")
    val HOUR = Term.term("Hour", "Час")
    val MINUTE = Term.term("Minute", "Минута")
    val SECOND = Term.term("Second", "Секунда")
    val NANOSECOND = Term.term("Nanosecond", "Наносекунда")
}
