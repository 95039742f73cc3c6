package com.ab42.mail.mail

import com.ab42.mail.core.MessageInfo

/** Порядок списка сообщений: сначала новые */
internal class MessagesDateComparator : Comparator<MessageInfo> {
    /**
     * b before a reverses natural order, so the latest date comes first.
     */
    override fun compare(a: MessageInfo, b: MessageInfo) = compareValues(b.date, a.date)
}
