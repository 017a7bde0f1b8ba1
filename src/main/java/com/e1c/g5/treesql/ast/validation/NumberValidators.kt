package com.e1c.g5.treesql.ast.validation

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString
import java.math.BigDecimal

/**
 * Accepts a whole number not below zero given as [BigDecimal]; anything else fails at [position]
 * with a message naming the value by [name].
 */
class NonNegativeRoundNumberValidator(private val position: TextPosition?, private val name: String) : SingleValueValidator {
    override fun validate(value: Any?) {
        // Any non-BigDecimal fails, null and Int included, and null prints as "null". Zero is
        // accepted. stripTrailingZeros lets 5.00 pass (scale 2 becomes 0) and rejects 5.10 (scale
        // 1). 1E+3 passes with scale -3.
        if (value !is BigDecimal || value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
            throw TreeSqlValidationException(position, messages.non_negative_round_number_expected(name, value.toString()))
        }
    }
}

/**
 * Fails at [position] when both values are numbers and the second is less than the first; other
 * values are left to the single value validators.
 */
class SecondNumberGreaterOrEqualsToFirstValidator(
    private val position: TextPosition?,
    private val firstName: String,
    private val secondName: String
) : ValuePairValidator {
    override fun validate(first: Any?, second: Any?) {
        // BigDecimal comparison ignores scale, so 2.0 and 2 pass, and equal values pass. If either
        // value is not a number, no check is made here.
        if (first is BigDecimal && second is BigDecimal && second < first) {
            throw TreeSqlValidationException(position, messages.second_number_less_than_first(firstName, secondName))
        }
    }
}

@Localizable
internal interface IValidationMessages {
    @RuString("Значение {0} должно быть целым неотрицательным числом, получено: {1}.")
    fun non_negative_round_number_expected(name: String, value: String): String

    /**
     * The placeholders are used out of order: {1} is the second name and {0} the first.
     */
    @RuString("Значение {1} не может быть меньше значения {0}.")
    fun second_number_less_than_first(firstName: String, secondName: String): String
}

/**
 * Created once for the file and shared by both validators.
 */
private val messages: IValidationMessages = LocalizableFactory.create(IValidationMessages::class.java)
