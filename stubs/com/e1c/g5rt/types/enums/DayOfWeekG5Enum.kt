// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.types.enums

import com.e1c.g5rt.utils.common.Term
import org.threeten.bp.DayOfWeek

/**
 * The week days from Monday to Sunday, so ordinal + 1 is the ISO day number.
 */
enum class DayOfWeekG5Enum(val term: Term) {
    MONDAY(Term.term("Monday", "Понедельник")),
    TUESDAY(Term.term("Tuesday", "Вторник")),
    WEDNESDAY(Term.term("Wednesday", "Среда")),
    THURSDAY(Term.term("Thursday", "Четверг")),
    FRIDAY(Term.term("Friday", "Пятница")),
    SATURDAY(Term.term("Saturday", "Суббота")),
    SUNDAY(Term.term("Sunday", "Воскресенье"));

    companion object {
        fun fromJavaDayOfWeek(dayOfWeek: DayOfWeek): DayOfWeekG5Enum = entries[dayOfWeek.value - 1]
    }
}
