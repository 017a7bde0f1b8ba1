/*
 * Defines a query function that maps a date, time or date-time value to the last instant of the
 * period the value falls in, with behavior fixed by the DateTimePeriod it is built with. The
 * signature takes one nullable parameter, a date value for date-based periods and a time value
 * otherwise. getType gives the result type, and checkParameterDeclarations rejects result types
 * the period does not accept. compute dispatches on the runtime class of the argument to the
 * helper methods and rethrows DateTimeException as IllegalStateException with a localized message.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.datalayer.types.G5DateTimeConstraints.MAX_G5_TIME
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.createValidationException
import org.threeten.bp.DateTimeException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

class DateTimePeriodEndFunction(val period: DateTimePeriod) : TreeSqlFunction(
  name = period.enNameEnd,
  nameRu = period.ruNameEnd,
  signature = FunctionSignature(
    parameters = listOf(
      FunctionParameterDeclaration(
        if (period.isDateType) QueryParamTerms.DATE_VALUE else QueryParamTerms.TIME_VALUE,
        period.nullableTypeNatures
      )
    )
  )
), IComputableFunction {
  override val isExtension: Boolean get() {
    return true
  }

  override val nodeDescription: IFunctionExpressionDescription get() {
    return DateTimePeriodEndFunctionExpression.descriptionOf(period)
  }

  override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
    // For DAY the result becomes a localDateTime that keeps only the argument's nullability,
    // because the end of a day needs a time of day; other periods return the argument's own type.
    return if (period == DateTimePeriod.DAY) {
      TypeMirrorDomain.create(
        dependencies.typeMap, dependencies.typeCalculator
          .getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
        dependencies.typeMap.localDateTime
      )
    } else {
      dependencies.typeCalculator
        .getExpressionType(dependencies.typeSystemContext, node.parameters[0])
    }
  }

  override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): Any? {
    return compute(arguments[0])
  }

  override fun checkParameterDeclarations(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression) {
    // Validation checks the computed result type, so for DAY it checks localDateTime rather than
    // the argument's type.
    val type = getType(dependencies, node)
    if (!period.isValidType(type)) {
      throw node.createValidationException(
        messages.unsupported_function_for_type(
          node.name.namePlain, typeMirrorsToMessage(dependencies.langAlias, type.typeSet)
        )
      )
    }
  }

  fun compute(arg: Any?): Any? {
    // A null argument yields null without any calculation.
    if (arg == null) {
      return null
    }
    try {
      return when (arg) {
        is LocalDate -> {
          // A plain date with DAY becomes a date-time at MAX_G5_TIME; other date periods keep a
          // LocalDate result.
          if (period == DateTimePeriod.DAY) {
            LocalDateTime.of(arg, G5DateTimeConstraints.MAX_G5_TIME)
          } else computeLocalDate(arg)
        }
        is LocalTime -> computeLocalTime(arg)
        is LocalDateTime -> computeLocalDateTime(arg)
        else -> throw IllegalArgumentException()
      }
    } catch (e: DateTimeException) {
      // A DateTimeException thrown by the threetenbp factory calls is rewrapped, so callers see
      // IllegalStateException carrying the localized message and the original cause.
      throw IllegalStateException(messages.datetime_operation_error_occurred(), e)
    }
  }

  private fun computeLocalDate(date: LocalDate): LocalDate = when (period) {
    DateTimePeriod.YEAR -> LocalDate.of(date.year, 12, 31)
    DateTimePeriod.MONTH -> LocalDate.of(date.year, date.month, getMaxDay(date.year, date.monthValue))
    // Months 1–3, 4–6, 7–9 and 10–12 map to 3, 6, 9 and 12; for example, May gives (5-1)/3 = 1, so
    // 1*3+3 = 6, which is June.
    DateTimePeriod.QUARTER -> {
      // last month of the quarter
      val newMonth = ((date.month.value - 1) / 3) * 3 + 3
      LocalDate.of(date.year, newMonth, getMaxDay(date.year, newMonth))
    }
    else -> throw IllegalArgumentException()
  }

  private fun computeLocalTime(time: LocalTime): LocalTime = when (period) {
    // The smaller fields are set to their maximum, with nanos taken from MAX_G5_TIME; for example,
    // 10:15:30 becomes 10:59:59 plus those nanos.
    DateTimePeriod.HOUR -> LocalTime.of(time.hour, 59, 59, MAX_G5_TIME.nano)
    DateTimePeriod.MINUTE -> LocalTime.of(time.hour, time.minute, 59, MAX_G5_TIME.nano)
    DateTimePeriod.SECOND -> LocalTime.of(time.hour, time.minute, time.second, MAX_G5_TIME.nano)
    else -> throw IllegalArgumentException()
  }

  /**
   * Date-based periods move to the period's last date at MAX_G5_TIME. Time-based periods keep the
   * date and end only the time part.
   */
  private fun computeLocalDateTime(dateTime: LocalDateTime): LocalDateTime = when {
    period == DateTimePeriod.DAY -> {
      LocalDateTime.of(dateTime.toLocalDate(), MAX_G5_TIME)
    }
    period.isDateType -> {
      LocalDateTime.of(computeLocalDate(dateTime.toLocalDate()), MAX_G5_TIME)
    }
    period.isTimeType -> {
      LocalDateTime.of(dateTime.toLocalDate(), computeLocalTime(dateTime.toLocalTime()))
    }
    else -> throw IllegalArgumentException()
  }
}
