package com.e1c.g5.treesql.g5rt.text

import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.G5SimpleType
import com.e1c.g5rt.types.base.BytesG5Type
import com.e1c.g5rt.types.base.DurationG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import com.e1c.g5rt.types.base.UuidG5Type
import com.e1c.g5rt.utils.common.Term
import java.math.BigDecimal
import java.util.UUID
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * Makes a [G5RtTextGenerator] over the given builder. This is the text generator factory the
 * validators hand to the facility.
 */
val g5RtTextGeneratorFactory: (QueryStringBuilder) -> TextGenerator = { builder -> G5RtTextGenerator(builder) }

/**
 * Writes query text like [TextGenerator], and also writes the constants of the runtime types in the
 * literal forms of the query language, in the builder's language:
 * - a date as `Date(2020, 3, 5)`;
 * - a time as `Time(7, 8, 9)`;
 * - a date-time as `DateTime(2020, 3, 5, 7, 8, 9)`, or `DateTime(2020, 3, 5)` at midnight;
 * - bytes as `Bytes{0AFF}`, two uppercase hex digits per byte;
 * - a UUID, an instant and a duration as the type name with the ISO text in braces, for example
 *   `Uuid{123e4567-e89b-12d3-a456-426614174000}`, `Instant{2020-03-05T07:08:09Z}`, `Duration{PT1H}`.
 *
 * A fraction of a second is kept: the seconds are then written as a decimal number, `Time(7, 8, 9.5)`.
 * Nested statements are written by a generator of the same kind.
 */
open class G5RtTextGenerator(builder: QueryStringBuilder) : TextGenerator(builder) {

    /**
     * Keeps this subclass for nested statements, so their constants get the same literal forms.
     */
    override fun getNested(builder: QueryStringBuilder): TextGenerator = G5RtTextGenerator(builder)

    /**
     * Only the runtime types below get special literals. Any other value, null included, goes to
     * the base class.
     */
    override fun appendConstant(value: Any?) {
        when (value) {
            is LocalDate -> appendCallLiteral(DATE_G5_TERM, listOf(value.year, value.monthValue, value.dayOfMonth))
            is LocalTime -> appendCallLiteral(
                TIME_G5_TERM,
                listOf(value.hour, value.minute, seconds(value.second, value.nano))
            )
            is LocalDateTime -> {
                val date = listOf(value.year, value.monthValue, value.dayOfMonth)
                // Midnight writes only the date part, as the shortest literal of the same value.
                val time = if (value.toLocalTime() == LocalTime.MIDNIGHT) emptyList()
                else listOf(value.hour, value.minute, seconds(value.second, value.nano))
                // Example: 2020-03-05T00:00 gives DateTime(2020, 3, 5), and 2020-03-05T07:08:09.5
                // gives DateTime(2020, 3, 5, 7, 8, 9.5). A time of exactly 00:00:00.0 is the only
                // one dropped.
                appendCallLiteral(DATETIME_G5_TERM, date + time)
            }
            is ByteString -> appendBracedLiteral(
                BytesG5Type,
                value.asUnsafeByteArray().joinToString("") { "%02X".format(it) }
            )
            is UUID -> appendBracedLiteral(UuidG5Type, value.toString())
            is Instant -> appendBracedLiteral(InstantG5Type, value.toString())
            is Duration -> appendBracedLiteral(DurationG5Type, value.toString())
            else -> super.appendConstant(value)
        }
    }

    /** `Name(part, part, ...)`, the name spelled in the builder's language. */
    private fun appendCallLiteral(name: Term, parts: List<Any>) {
        builder.append(name)
        // Parts are written with toString, so seconds with a fraction arrive as a plain decimal
        // string. For 9 s and 500000000 ns: 9 + 0.500000000 = 9.500000000, stripped to 9.5.
        appendWithSeparator(parts, ", ", parentheses = true) { builder.append(it.toString()) }
    }

    /** `TypeName{text}`, the type name spelled in the builder's language. */
    private fun appendBracedLiteral(type: G5SimpleType, text: String) {
        builder.append(type.spec.qNames.names).append("{").append(text).append("}")
    }

    /** Whole seconds as an integer; with a fraction, a plain decimal such as `9.5`. */
    private fun seconds(second: Int, nano: Int): Any =
        if (nano == 0) second
        else BigDecimal.valueOf(second.toLong()).add(BigDecimal.valueOf(nano.toLong(), 9)).stripTrailingZeros().toPlainString()
}
