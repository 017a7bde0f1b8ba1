/*
 * Renders a scalar slice value as query-language literal text by dispatching on its runtime type:
 * strings are quoted, numbers are normalized, booleans and null become keywords, bytes become hex,
 * and date-times become a constructor-style call. The top-level getSlicedLiteral only delegates to
 * visit.
 */
package com.e1c.g5.treesql.lang.transformation.compound.text

import com.e1c.g5.treesql.text.generateStringLiteral
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil
import com.e1c.g5rt.utils.common.LangAlias
import com.google.common.io.BaseEncoding
import java.math.BigDecimal
import org.threeten.bp.LocalDateTime

@Suppress("PublicApiImplicitType")
/**Возвращает текстовое представление скалярного объекта нарезки.*/
internal object SlicedLiteralTextGenerator {

    /**
     * Возвращает текстовое представление скалярного объекта нарезки.
     * @param value Скалярный объект.
     * @return Текстовое представление скалярного объекта.
     */
    fun visit(value: Any?) = when (value) {
        is String      -> value.generateStringLiteral(LangAlias.English)
        is BigDecimal  -> visitNumber(value)
        is Boolean     -> visitBoolean(value)
        is ByteString  -> visitBinary(value)
        is LocalDateTime  -> visitDateTime(value)
        // An Int prints through its default toString, and any other type, such as Long or Double,
        // throws.
        null           -> visitNull()
        is Int         -> "$value"
        else -> throw IllegalArgumentException("Unexpected value: $value (${value.javaClass})")
    }

    /**
     * toPlainString keeps exponent notation out, so 1E+3 prints as 1000.
     */
    private fun visitNumber(value: BigDecimal) = BigDecimalUtil.normalize(value).toPlainString()

    private fun visitBoolean(value: Boolean) = if (value) "True" else "False"

    /**
     * Guava's base16 writes uppercase hex, so the bytes 0x0A and 0xFF give Bytes{0AFF}.
     */
    private fun visitBinary(value: ByteString) = "Bytes{${BaseEncoding.base16().encode(value.asUnsafeByteArray())}}"

    private fun visitNull() = "Null"


    private fun visitDateTime(value: LocalDateTime): String = with (value) {

        // monthValue runs from 1 to 12, so no offset is needed in the text.
        val year        = year
        val month       = monthValue
        val day         = dayOfMonth
        val hour        = hour
        val minute      = minute
        val second      = second

        var text = "DateTime($year, $month, $day"

        // The time part is written only when it is non-zero: hour 9, minute 30, second 0 appends
        // ", 9, 30, 0", while midnight appends nothing, and fractions of a second are never
        // written.
        if (hour != 0 || minute != 0 || second != 0) {
            text += ", $hour, $minute, $second"
        }

        text += ")"
        text
    }
}

/**Транслятор скалярного объекта нарезки.*/
fun getSlicedLiteral(value: Any?) = SlicedLiteralTextGenerator.visit(value)
