// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

/**
 * Messages of the checks that structure field restrictions add to queries. A placeholder {n}
 * stands for the n-th parameter, counted from zero: {0} is the structure type, {1} the field.
 */
@Localizable
interface IMessageList {
    @RuString("Значение \"{2}\" недопустимо для поля \"{1}\" структуры \"{0}\".")
    fun invalid_field_value_restriction(structureTypeName: LongName, fieldName: String, value: Any): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть меньше или равно {2}.")
    fun invalid_max_value_number_restriction(structureTypeName: LongName, fieldName: String, maxValue: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть больше или равно {2}.")
    fun invalid_min_value_number_restriction(structureTypeName: LongName, fieldName: String, minValue: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" не умещается в {2} знаков целой части и {3} знаков дробной части.")
    fun number_length_restriction_violation(
        structureTypeName: LongName,
        fieldName: String,
        integerPartLength: String,
        fractionalPartLength: String,
    ): String

    @RuString("Длина строки в поле \"{1}\" структуры \"{0}\" не должна превышать {2}.")
    fun string_length_restriction(structureTypeName: LongName, fieldName: String, length: Int): String

    @RuString("Размер двоичных данных в поле \"{1}\" структуры \"{0}\" не должен превышать {2} байт.")
    fun binary_length_restriction(structureTypeName: LongName, fieldName: String, length: Int): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть датой с точностью до дня.")
    fun invalid_date_day_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть датой начала месяца.")
    fun invalid_date_month_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть датой начала квартала.")
    fun invalid_date_quart_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть датой начала года.")
    fun invalid_date_year_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно иметь точность до миллисекунды.")
    fun invalid_date_time_ms_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно иметь точность до секунды.")
    fun invalid_date_time_sec_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно иметь точность до минуты.")
    fun invalid_date_time_min_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно иметь точность до часа.")
    fun invalid_date_time_hour_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть началом дня.")
    fun invalid_date_time_day_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть началом месяца.")
    fun invalid_date_time_month_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть началом квартала.")
    fun invalid_date_time_quart_precision_restriction(structureTypeName: LongName, fieldName: String): String

    @RuString("Значение поля \"{1}\" структуры \"{0}\" должно быть началом года.")
    fun invalid_date_time_year_precision_restriction(structureTypeName: LongName, fieldName: String): String
}

/**
 * Shared localized message set, created once for this package.
 */
internal val messages: IMessageList = LocalizableFactory.create(IMessageList::class.java)
