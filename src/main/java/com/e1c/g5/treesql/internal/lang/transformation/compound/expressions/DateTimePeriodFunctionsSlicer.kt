/*
 * Rewrites period-start and period-end functions over a date or date-time operand into arithmetic
 * on date parts. The result is built only from add, diff, part-extraction and integer-part
 * expressions. Both entry points first pass the operand through sliceNodeOperand, which slices it
 * for the target slot. For the DAY period, sliceNodeOperand also wraps an operand that may be a
 * Date in DateToDateTimeFunctionExpression, and the DAY branches test for that wrapper. YEAR,
 * MONTH and QUARTER count whole years or months forward from a year-1 constant whose type follows
 * the target essence, while DAY, HOUR, MINUTE and SECOND shift the operand itself by a millisecond
 * offset built from its own parts.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.functions.IntPartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression

import java.math.BigDecimal

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * Builds the expression for the first instant of the period that holds the operand. Example for
 * operand 2023-05-17 10:30:15.250: YEAR gives 2023-01-01, MONTH 2023-05-01, QUARTER 2023-04-01,
 * DAY 2023-05-17 00:00, HOUR 10:00, MINUTE 10:30 and SECOND 10:30:15, all with zero milliseconds.
 */
internal fun sliceDateTimePeriodStart(
	slicingFacade: IExpressionSlicingFacade,
	domainTypeCalculator: ITypeCalculator,
	node: DateTimePeriodStartFunctionExpression,
	targetEssence: IDbFieldEssence
) : IExpression
{
	// Sliced once before the branch. For DAY this may already be the
	// DateToDateTimeFunctionExpression wrapper, which the DAY branch relies on. The sliced node is
	// placed once as is, and every further use below takes a deep copy, so no node instance sits
	// at two places in the built tree.
	val nodeOperand = sliceNodeOperand(slicingFacade, domainTypeCalculator, node.operand, node.definition.period, targetEssence)

	// The when is used as a value, so it must cover every DateTimePeriod; a new period needs a
	// branch here and in sliceDateTimePeriodEnd.
	return when (node.definition.period)
	{
		// Adds YEAR(operand) - 1 years to 0001-01-01: for 2023 that is 2022 years, landing on
		// 2023-01-01.
		DateTimePeriod.YEAR ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.YEAR,
				// 0001-01-01
				getStartDateTimeConstant(targetEssence),
				// ГОД(operand)
				// ГОД(operand) - 1
				ArithmeticExpression.Description.subtract(
					DateTimePartFunctionExpression(
						DateTimePart.YEAR,
						nodeOperand
					),
					1
				)
			)
		}

		// Counts months from 0001-01: YEAR*12 + MONTH - 13 equals (YEAR-1)*12 + (MONTH-1). For
		// 2023-05: 24276 + 5 - 13 = 24268 = 2022*12 + 4 months, giving 2023-05-01.
		DateTimePeriod.MONTH ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.MONTH_OF_YEAR,
				// 0001-01-01
				getStartDateTimeConstant(targetEssence),
				// ГОД(operand)
				// ГОД(operand)  * 12
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand)
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand) - 1
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand) - 13
				// (ГОД(operand) * 12 + МЕСЯЦВГОДУ(operand) - 13) + (0001-01-01).getMonthOfYear()
				ArithmeticExpression.Description.subtract(
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.YEAR,
								nodeOperand
							),
							12
						),
						DateTimePartFunctionExpression(
							DateTimePart.MONTH_OF_YEAR,
							nodeOperand.deepCopyRaw(true) as IExpression
						)
					),
					13
				)
			)
		}

		// Same month count as MONTH, but the month offset is rounded down to a multiple of 3 by
		// taking the integer part of (MONTH-1)/3. For 2023-05: 2022*12 = 24264 plus INT(4/3)*3 = 3
		// gives 24267 months, so 2023-04-01, the first day of the second quarter.
		DateTimePeriod.QUARTER ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.MONTH_OF_YEAR,
				// 0001-01-01
				getStartDateTimeConstant(targetEssence),
				// ((ГОД(operand) - 1) * 12) +
				// ЦЕЛ((МЕСЯЦВГОДУ(operand) - 1) / 3) * 3
				// ((ГОД(operand) - 1) * 12) +
				ArithmeticExpression.Description.add(
					ArithmeticExpression.Description.multiply(
						ArithmeticExpression.Description.subtract(
							DateTimePartFunctionExpression(
								DateTimePart.YEAR,
								nodeOperand
							),
							1
						),
						12
					),
					// ЦЕЛ((МЕСЯЦВГОДУ(operand) - 1) / 3) * 3
					ArithmeticExpression.Description.multiply(
						IntPartFunctionExpression(
							// (МЕСЯЦВГОДУ(operand) - 1) / 3
							ArithmeticExpression.Description.divide(
								// МЕСЯЦВГОДУ(operand) - 1
								ArithmeticExpression.Description.subtract(
									DateTimePartFunctionExpression(
										DateTimePart.MONTH_OF_YEAR,
										nodeOperand.deepCopyRaw(true) as IExpression
									),
									1
								),
								3
							)
						)
						,
						3
					)
				)
			)
		}

		// An operand wrapped by sliceNodeOperand is treated as already at the start of its day and
		// is returned unchanged. Otherwise the operand is moved back by the milliseconds elapsed
		// since its own date. For 10:30:00.250 that diff is 37,800,250 ms, giving 00:00:00.000 of
		// the same day.
		DateTimePeriod.DAY ->
		{
			// Если операнд уже приведён из типа Дата, то используем его как есть
			val finalOperand = if (nodeOperand is DateToDateTimeFunctionExpression) nodeOperand else
			{

				// Необходимо получить выражение вида (Миллисекунды[операнд; Дата(операнд)])
				val millisSinceStartOfDay =
					DateTimeDiffFunctionExpression(
						DateTimeDiffFunctionExpression.Milliseconds,
						DateTimeToDateFunctionExpression(
							nodeOperand.deepCopyRaw(true) as IExpression
						),
						nodeOperand.deepCopyRaw(true) as IExpression
					)

				// (ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
				// - Миллисекунды[operand; Дата(operand)] мс).
				DateTimeAddFunctionExpression(
					DateTimePart.MILLI_OF_SECOND,
					nodeOperand,
					// -Миллисекунды[operand; Дата(operand)] мс
					UnarySignExpression(
						Sign.MINUS,
						millisSinceStartOfDay
					)
				)
			}

			finalOperand
		}

		// Subtracts the milliseconds past the hour. For 10:30:15.250 that is 30*60,000 + 15*1,000
		// + 250 = 1,815,250 ms, giving 10:00:00.000. UnarySignExpression negates the whole sum,
		// not only its first term.
		DateTimePeriod.HOUR ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// - (МИНУТЫВЧАСЕ(operand) * 60 * 1000 +
			//	  СЕКУНДЫВМИНУТЕ(operand) * 1000 +
			//	  МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand))
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				UnarySignExpression(
					Sign.MINUS,
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.MINUTE_OF_HOUR,
								nodeOperand.deepCopyRaw(true) as IExpression),
							60 * 1000
						),
						ArithmeticExpression.Description.add(
							ArithmeticExpression.Description.multiply(
								DateTimePartFunctionExpression(
									DateTimePart.SECOND_OF_MINUTE,
									nodeOperand.deepCopyRaw(true) as IExpression),
								1000
							),
							DateTimePartFunctionExpression(
								DateTimePart.MILLI_OF_SECOND,
								nodeOperand.deepCopyRaw(true) as IExpression)
						)
					)
				)

			)
		}

		// Subtracts SECOND*1000 + MILLI. For 10:30:15.250 that is 15,250 ms, giving 10:30:00.000.
		DateTimePeriod.MINUTE ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// - (СЕКУНДЫВМИНУТЕ(operand) * 1 000 +
			//	  МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand))
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				UnarySignExpression(
					Sign.MINUS,
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.SECOND_OF_MINUTE,
								nodeOperand.deepCopyRaw(true) as IExpression),
							1000
						),
						DateTimePartFunctionExpression(
							DateTimePart.MILLI_OF_SECOND,
							nodeOperand.deepCopyRaw(true) as IExpression)
					)
				)
			)
		}

		// Subtracts only the millisecond part, so 10:30:15.250 becomes 10:30:15.000.
		DateTimePeriod.SECOND ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// - МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand)
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				UnarySignExpression(
					Sign.MINUS,
					DateTimePartFunctionExpression(
						DateTimePart.MILLI_OF_SECOND,
						nodeOperand.deepCopyRaw(true) as IExpression
					)
				)
			)
		}
	}
}

/**
 * Returns January 1 of year 1 as a constant whose type matches the target essence: a LocalDate, or
 * a LocalDateTime at midnight. Any other value nature throws IllegalStateException, so the YEAR,
 * MONTH and QUARTER branches accept only date or date-time targets.
 */
private fun getStartDateTimeConstant(targetEssence: IDbFieldEssence): ConstantExpression
{
	return ConstantExpression.Description.arbitrary(
		when (targetEssence.valueNature)
		{
			PrimitiveTypeNature.LocalDate -> LocalDate.of(1, 1, 1)
			PrimitiveTypeNature.LocalDateTime -> LocalDateTime.of(1, 1, 1, 0, 0)
			else -> throw IllegalStateException()
		}
	)
}

/**
 * Builds the expression for the last instant of the period that holds the operand. DAY and the
 * sub-day periods end on millisecond 999 of the last second, while YEAR, MONTH and QUARTER count
 * forward from a constant on day 31 of year 1. For 10:30:15.250, HOUR gives 10:59:59.999 and
 * SECOND gives 10:30:15.999.
 */
internal fun sliceDateTimePeriodEnd(
	slicingFacade: IExpressionSlicingFacade,
	domainTypeCalculator: ITypeCalculator,
	node: DateTimePeriodEndFunctionExpression,
	targetEssence: IDbFieldEssence
) : IExpression
{
	// Same slicing as the start function, including the DAY wrapper that the DAY branch below
	// tests for.
	val nodeOperand = sliceNodeOperand(slicingFacade, domainTypeCalculator, node.operand, node.definition.period, targetEssence)

	return when (node.definition.period)
	{
		// Adds YEAR(operand) - 1 years to 0001-12-31, so 2023 gives 2023-12-31.
		DateTimePeriod.YEAR ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.YEAR,
				// 0001-12-31
				getEndDateTimeConstant(targetEssence, 12),
				// ГОД(operand) - 1
				ArithmeticExpression.Description.subtract(
					DateTimePartFunctionExpression(
						DateTimePart.YEAR,
						nodeOperand
					),
					1
				)
			)
		}

		// Same month count as in the start function, added to 0001-01-31: 2023-05 gives 24268
		// months and lands in May 2023. Because months are added to day 31, for months shorter
		// than 31 days the day depends on how DateTimeAddFunctionExpression treats a day past the
		// month's end.
		DateTimePeriod.MONTH ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.MONTH_OF_YEAR,
				getEndDateTimeConstant(targetEssence, 1),
				// ГОД(operand)
				// ГОД(operand)  * 12
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand)
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand) - 1
				// ГОД(operand)  * 12 + МЕСЯЦВГОДУ(operand) - 13
				// (ГОД(operand) * 12 + МЕСЯЦВГОДУ(operand) - 13) + (0001-01-31).getMonthOfYear()
				ArithmeticExpression.Description.subtract(
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.YEAR,
								nodeOperand
							),
							12
						),
						DateTimePartFunctionExpression(
							DateTimePart.MONTH_OF_YEAR,
							nodeOperand.deepCopyRaw(true) as IExpression
						)
					),
					13
				)
			)
		}

		// Aims at the third month of the quarter: YEAR*12 + INT((MONTH-1)/3)*3 - 10 equals the
		// quarter's first-month offset plus 2. For 2023-05: 24276 + 3 - 10 = 24269 = 2022*12 + 5
		// months from 0001-01, so June 2023.
		DateTimePeriod.QUARTER ->
		{
			DateTimeAddFunctionExpression(
				DateTimePart.MONTH_OF_YEAR,
				getEndDateTimeConstant(targetEssence, 1),
				// (ГОД(operand) * 12) +
				// ЦЕЛ((МЕСЯЦВГОДУ(operand) - 1) / 3) * 3
				// - 10
				ArithmeticExpression.Description.subtract(
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.YEAR,
								nodeOperand
							),
							12
						),
						// ЦЕЛ((МЕСЯЦВГОДУ(operand) - 1) / 3) * 3
						ArithmeticExpression.Description.multiply(
							IntPartFunctionExpression(
								// (МЕСЯЦВГОДУ(operand) - 1) / 3
								ArithmeticExpression.Description.divide(
									// МЕСЯЦВГОДУ(operand) - 1
									ArithmeticExpression.Description.subtract(
										DateTimePartFunctionExpression(
											DateTimePart.MONTH_OF_YEAR,
											nodeOperand.deepCopyRaw(true) as IExpression
										),
										1
									),
									3
								)
							)
							,
							3
						)
					),
					10
				)
			)
		}

		// Otherwise the operand is moved to its start of day and forward one day less a
		// millisecond in a single addition. For 10:30:00.250: 86,399,999 - 37,800,250 = 48,599,749
		// ms, giving 23:59:59.999.
		DateTimePeriod.DAY ->
		{
			// Если операнд уже приведён из типа Дата, то используем его как есть
			if (nodeOperand is DateToDateTimeFunctionExpression)
			{
				// The wrapped Date is taken as the start of its day. 86,399,999 ms is one day of
				// 86,400,000 ms minus one, which gives 23:59:59.999 of that day.
				DateTimeAddFunctionExpression(
					DateTimePart.MILLI_OF_SECOND,
					nodeOperand,
					// Дата(operand) + 86399999 мс
					ConstantExpression.Description.number(
						BigDecimal.valueOf(86_399_999L))
				)
			}
			else
			{

				// Необходимо получить выражение вида (Миллисекунды[операнд; Дата(операнд)])
				val millisSinceStartOfDay =
					DateTimeDiffFunctionExpression(
						DateTimeDiffFunctionExpression.Milliseconds,
						DateTimeToDateFunctionExpression(
							nodeOperand.deepCopyRaw(true) as IExpression
						),
						nodeOperand.deepCopyRaw(true) as IExpression
					)

				// (ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
				// + (86399999 - Миллисекунды[operand; Дата(operand)] мс)).
				DateTimeAddFunctionExpression(
					DateTimePart.MILLI_OF_SECOND,
					nodeOperand,
					// 86399999 – Миллисекунды[operand; Дата(operand)] мс
					ArithmeticExpression.Description.subtract(
						ConstantExpression.Description.number(
							BigDecimal.valueOf(86_399_999L)
						),
						millisSinceStartOfDay
					)
				)
			}
		}

		// Adds one hour less one millisecond, minus the milliseconds already past the hour. For
		// 10:30:15.250: 3,599,999 - 1,815,250 = 1,784,749 ms, giving 10:59:59.999.
		DateTimePeriod.HOUR ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// + ((3 600 000-1)
			// - (МИНУТЫВЧАСЕ(operand) * 60 * 1000
			//	  + СЕКУНДЫВМИНУТЕ(operand) * 1 000
			//	  + МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand)))
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				ArithmeticExpression.Description.subtract(
					ConstantExpression.Description.number(
						(3_600_000 - 1)
					),
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.MINUTE_OF_HOUR,
								nodeOperand.deepCopyRaw(true) as IExpression),
							60 * 1000
						),
						ArithmeticExpression.Description.add(
							ArithmeticExpression.Description.multiply(
								DateTimePartFunctionExpression(
									DateTimePart.SECOND_OF_MINUTE,
									nodeOperand.deepCopyRaw(true) as IExpression),
								1000
							),
							DateTimePartFunctionExpression(
								DateTimePart.MILLI_OF_SECOND,
								nodeOperand.deepCopyRaw(true) as IExpression)
						)
					)
				)
			)
		}

		// Adds 59,999 - (SECOND*1000 + MILLI). For 10:30:15.250: 59,999 - 15,250 = 44,749 ms,
		// giving 10:30:59.999.
		DateTimePeriod.MINUTE ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// + ((60 000-1)
			// - (СЕКУНДЫВМИНУТЕ(operand) * 1 000
			//	  + МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand)))
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				ArithmeticExpression.Description.subtract(
					ConstantExpression.Description.number(
						(60 * 1000 - 1)
					),
					ArithmeticExpression.Description.add(
						ArithmeticExpression.Description.multiply(
							DateTimePartFunctionExpression(
								DateTimePart.SECOND_OF_MINUTE,
								nodeOperand.deepCopyRaw(true) as IExpression),
							1000
						),
						DateTimePartFunctionExpression(
							DateTimePart.MILLI_OF_SECOND,
							nodeOperand.deepCopyRaw(true) as IExpression)
					)
				)
			)
		}

		// Adds 999 - MILLI, so 10:30:15.250 becomes 10:30:15.999.
		DateTimePeriod.SECOND ->
		{
			// ДатаВремя(operand вне зависимости от зоны в случае ЕслиВремяНеЗадано, в любом другом случае - с ее учетом)
			// + (999 - МИЛЛИСЕКУНДЫВСЕКУНДЕ(operand))
			DateTimeAddFunctionExpression(
				DateTimePart.MILLI_OF_SECOND,
				nodeOperand,
				ArithmeticExpression.Description.subtract(
					ConstantExpression.Description.number(999),
					DateTimePartFunctionExpression(
						DateTimePart.MILLI_OF_SECOND,
						nodeOperand.deepCopyRaw(true) as IExpression
					)
				)
			)
		}
	}
}

/**
 * Day 31 must exist in the given month, otherwise LocalDate.of throws. The callers pass only 1 and
 * 12. The date-time form uses G5DateTimeConstraints.MAX_G5_TIME as the time of day.
 */
private fun getEndDateTimeConstant(targetEssence: IDbFieldEssence, month: Int): ConstantExpression
{
	// As with the start constant, a value nature other than LocalDate or LocalDateTime throws
	// IllegalStateException.
	return ConstantExpression.Description.arbitrary(
		when (targetEssence.valueNature)
		{
			// Month 1 yields 0001-01-31 for the MONTH and QUARTER branches; month 12 yields
			// 0001-12-31 for YEAR.
			PrimitiveTypeNature.LocalDate ->
				LocalDate.of(1, month, 31)

			PrimitiveTypeNature.LocalDateTime ->
				LocalDateTime
					.of(
						LocalDate.of(1, month, 31),
						G5DateTimeConstraints.MAX_G5_TIME
					)

			else -> throw IllegalStateException()
		}
	)
}

/**
 * Слайсит операнд, попутно преобразуя его в тип ДатаВремя, если период - день и операнд может иметь тип Дата.
 */
private fun sliceNodeOperand(slicingFacade: IExpressionSlicingFacade,
   domainTypeCalculator: ITypeCalculator,
   nodeOperand: IExpression,
   period: DateTimePeriod,
   targetEssence: IDbFieldEssence): IExpression
{
	// Only DAY gets the conversion, since only the DAY branches test for the
	// DateToDateTimeFunctionExpression wrapper; other periods go straight to slicing for the
	// target.
	if (period == DateTimePeriod.DAY)
	{
		// Тип операнда запрашиваем у калькулятора типов в контексте системы типов предметной области.
		val nodeOperandType = domainTypeCalculator.getExpressionType(
			slicingFacade.domainTypeSystemContext,
			nodeOperand
		)

		// The operand's type is checked for containing the domain LocalDate type, so a type that
		// only may be a Date also takes this path.
		if (nodeOperandType.contains(slicingFacade.domainTypeSystemContext.typeMap.localDate))
		{
			// Sliced for slot 0 of the LocalDate mapping's essence rather than of targetEssence,
			// then wrapped so the DAY branches see a DateToDateTimeFunctionExpression.
			return DateToDateTimeFunctionExpression(
				slicingFacade.sliceOrGenValueExpression(
					nodeOperand,
					slicingFacade.domainTypeSystemContext.typesMapping.getMapping(PrimitiveTypeNature.LocalDate).essence.forSlot(0)
				)
			)
		}
	}
	// Default path for non-DAY periods and non-Date operands: slot 0 of the target essence, with
	// no conversion.
	return slicingFacade.sliceOrGenValueExpression(nodeOperand, targetEssence.forSlot(0))
}
