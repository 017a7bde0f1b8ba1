/*
 * Declares the short name for constructing a date-time, and a helper that gives a month's number
 * of days.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.sysEnName
import org.threeten.bp.Month
import org.threeten.bp.Year

val DATE_TIME = ShortName.sysEnName("ConstructDateTime")

/**
 * February has 29 days in leap years such as 2024 and 28 otherwise.
 */
fun getMaxDay(year: Int, month: Int): Int = when {
  month == 2 -> when {
    Year.isLeap(year.toLong()) -> 29
    else -> 28
  }
  else -> Month.of(month).maxLength()
}
