package com.e1c.g5.treesql.internal.lang

import com.e1c.g5.i18n.LocalizableFactory

/**
 * Shared localized message set, created once for this package.
 */
internal val messages: IMessageList = LocalizableFactory.create(IMessageList::class.java)
