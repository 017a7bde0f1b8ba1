package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.execution.assertion.AssertionErrorExData
import com.e1c.g5.treesql.lang.execution.assertion.AssertionType
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Turns ASSERTION failures into execution exceptions, decoding structured JSON payloads when
 * flagged.
 */
object AssertionHandler {
  /**
   * Создать исключение на основе ошибки ASSERTION
   *
   * @param message Само сообщение
   * @param isJson Является ли сообщение структурированным виде Json
   * @param cause Причина ошибки
   */
  fun makeExecutionException(message: String, isJson: Boolean, cause: Throwable?): TreeSqlExecutionException {
    // A JSON message must map to AssertionErrorExData; malformed JSON throws from Jackson instead.
    return if (isJson) {
      // Если в сообщении Json
      val exData = ObjectMapper().readValue(message, AssertionErrorExData::class.java)
      // Приводим его к типу AssertionErrorExData
      val pos = exData.position
      // Null when the payload has no position; then the exception carries none.
      val errorPosition =
        pos?.let { TextPosition(it.line, it.`char`, it.startIndex, it.length) }
      // DATA assertions become computation errors; every other type stays an assertion error.
      if (exData.type == AssertionType.DATA) {
        // Если это ошибка обсчёта данных, то кидаем правильное исключение
        TreeSqlComputationException(
          if (pos == null) {
            // A missing message in the payload fails here with NullPointerException.
            messages.data_size_error(exData.message!!)
          } else {
            // errorPosition is non-null here because pos is non-null.
            messages.data_size_error_pos(exData.message!!, errorPosition!!.toString())
          },
          cause
        )
      } else {
        // Если это SqlAssertionException
        TreeSqlAssertionException(exData.message!!, cause, errorPosition)
      }
    } else {
      // Это обычное сообщение
      TreeSqlAssertionException(message, cause, null)
    }
  }
}
