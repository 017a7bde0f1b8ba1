package com.e1c.g5.treesql.g5rt.text

import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.TimeG5Type
import com.e1c.g5rt.utils.common.Term

/**
 * The name of the runtime date type in both languages. It starts a date literal, `Date(2020, 3, 5)`,
 * and names the function that takes the date part of a date-time.
 */
val DATE_G5_TERM: Term = DateG5Type.spec.qNames.names

/**
 * The name of the runtime date-time type in both languages. It starts a date-time literal,
 * `DateTime(2020, 3, 5, 7, 8, 9)`, and names the function that joins a date and a time.
 */
val DATETIME_G5_TERM: Term = DateTimeG5Type.spec.qNames.names

/**
 * The name of the runtime time type in both languages. It starts a time literal, `Time(7, 8, 9)`,
 * and names the function that takes the time part of a date-time.
 */
val TIME_G5_TERM: Term = TimeG5Type.spec.qNames.names
