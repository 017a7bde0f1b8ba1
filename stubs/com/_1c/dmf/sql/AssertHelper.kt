// Stand-in for the platform's SQL support: only the members this library calls.
package com._1c.dmf.sql

/**
 * Finds the message of a failed query assertion inside a longer error text (such as a database
 * error), where it is enclosed in [MESSAGE_START] and [MESSAGE_END].
 */
object AssertHelper {
    const val MESSAGE_START = "<<ASSERT:"
    const val MESSAGE_END = ":ASSERT>>"

    /**
     * The enclosed message, or null when [text] holds none.
     */
    fun parseAssertMessage(text: String): String? {
        val start = text.indexOf(MESSAGE_START)
        if (start < 0) return null
        val end = text.lastIndexOf(MESSAGE_END)
        return if (end < start + MESSAGE_START.length) null else text.substring(start + MESSAGE_START.length, end)
    }
}
