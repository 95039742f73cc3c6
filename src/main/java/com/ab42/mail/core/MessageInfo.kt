/*
 * Holds the summary of one message (ids, sender, recipients, subject, date and flags) and converts
 * it to and from JSON. It uses short keys such as "fn", "s", "d" and "fl". Missing keys read back
 * as 0, an empty string or false. sender and subjectText are computed for display and are never
 * stored.
 */
package com.ab42.mail.core

import org.json.JSONObject

class MessageInfo(
    var uid: Long = 0L,
    var messageId: String = "",   // Message-ID header
    var inReplyTo: String = "",   // In-Reply-To header
    var fromName: String = "",
    var fromAddress: String = "",
    var to: String = "",
    var subject: String = "",
    var date: Long = 0L,
    var seen: Boolean = false,
    var flagged: Boolean = false,
    var answered: Boolean = false,
    var hasAttachments: Boolean = false
) {
    /**
     * A blank display name falls back to the address; for example, an empty fromName returns
     * fromAddress unchanged.
     */
    val sender: String get() = if (fromName.isBlank()) fromAddress else fromName
    /**
     * isBlank also treats a whitespace-only subject as missing, so it is replaced by the fixed
     * placeholder.
     */
    val subjectText: String get() = if (subject.isBlank()) "(без темы)" else subject

    fun toJson(): JSONObject = JSONObject()
        .put("uid", uid).put("mid", messageId).put("irt", inReplyTo)
        .put("fn", fromName).put("fa", fromAddress).put("to", to)
        .put("s", subject).put("d", date).put("seen", seen)
        .put("fl", flagged).put("an", answered).put("att", hasAttachments)

    companion object {
        // Here "att" holds a Boolean, while in MessageContent it holds an array, so the two JSON
        // shapes cannot be swapped.
        fun fromJson(o: JSONObject) = MessageInfo(
            uid = o.optLong("uid"), messageId = o.optString("mid"), inReplyTo = o.optString("irt"),
            fromName = o.optString("fn"), fromAddress = o.optString("fa"), to = o.optString("to"),
            subject = o.optString("s"), date = o.optLong("d"), seen = o.optBoolean("seen"),
            flagged = o.optBoolean("fl"), answered = o.optBoolean("an"), hasAttachments = o.optBoolean("att")
        )
    }
}
