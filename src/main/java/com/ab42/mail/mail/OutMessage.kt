package com.ab42.mail.mail

import android.net.Uri

/** Параметры исходящего письма, которые передаёт экран составления */
class OutMessage(
    var to: String = "",
    var cc: String = "",
    var bcc: String = "",
    var subject: String = "",
    var text: String = "",
    var copyToSelf: Boolean = false,
    var inReplyTo: String = "",
    var references: String = "",
    val attachments: MutableList<Uri> = mutableListOf(),
    /** UID черновика, из которого открыли письмо */
    var draftUid: Long = 0,
)
