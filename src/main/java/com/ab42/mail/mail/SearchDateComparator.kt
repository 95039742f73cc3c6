package com.ab42.mail.mail

import com.ab42.mail.core.MessageInfo

/** Порядок результатов поиска: сначала более свежие */
internal class SearchDateComparator : Comparator<MessageInfo> {
    /**
     * Same order as the message list: b and a swapped, newest first.
     */
    override fun compare(a: MessageInfo, b: MessageInfo) = compareValues(b.date, a.date)
}
