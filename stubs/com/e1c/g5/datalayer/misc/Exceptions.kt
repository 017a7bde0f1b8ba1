// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

/**
 * Base of the query errors. The message shown to the caller starts with the [position] when it
 * is known; [tryGetRawMessage] gives the text without it.
 */
abstract class TreeSqlException(
    private val rawMessage: String?,
    cause: Throwable?,
    val position: TextPosition?,
) : RuntimeException(if (position == null) rawMessage else "$position: $rawMessage", cause) {
    fun tryGetRawMessage(): String = rawMessage ?: cause?.message ?: javaClass.simpleName
}

/** An error found while the query is checked and compiled. */
open class TreeSqlValidationException(position: TextPosition?, message: String, cause: Throwable? = null) :
    TreeSqlException(message, cause, position)

/** An error raised while a query runs. */
open class TreeSqlExecutionException(message: String, cause: Throwable? = null, position: TextPosition? = null) :
    TreeSqlException(message, cause, position)

/** A value could not be computed (a division by zero, a date out of range and so on). */
open class TreeSqlComputationException(message: String, cause: Throwable? = null) :
    TreeSqlExecutionException(message, cause)

/** A time zone identifier is unknown or malformed. */
class TreeSqlInvalidTimeZoneException(message: String, cause: Throwable? = null) :
    TreeSqlComputationException(message, cause)
