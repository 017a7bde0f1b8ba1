package com.e1c.g5.treesql.internal.lang

/**
 * Function form of [messages], for callers that use the getter's name.
 */
internal fun getMessages(): IMessageList = messages
