/*
 * Holds one full mail message (headers, plain and HTML bodies, and attachments) and converts it to
 * and from a JSONObject. Some fields are stored under short keys such as "fa", "mid", "refs" and
 * "att". toJson writes every field and serializes each attachment through AttachmentInfo.toJson.
 * fromJson reverses this mapping with opt getters, so an absent key reads back as 0 or an empty
 * string.
 */
package com.ab42.mail.core

import org.json.JSONArray
import org.json.JSONObject

class MessageContent(
    var uid: Long = 0L,
    var from: String = "",
    var fromAddress: String = "",
    var replyTo: String = "", // Reply-To header; may be blank if not set.
    var to: String = "",
    var cc: String = "",
    var subject: String = "",
    var date: Long = 0L,
    var text: String = "",
    var html: String = "",
    var messageId: String = "",
    var references: String = "",
    var attachments: MutableList<AttachmentInfo> = mutableListOf()
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("uid", uid)
            .put("from", from)
            .put("fa", fromAddress)
            .put("replyTo", replyTo)
            .put("to", to)
            .put("cc", cc)
            .put("subject", subject)
            .put("date", date)
            .put("text", text)
            .put("html", html)
            .put("mid", messageId)
            .put("refs", references)
        // Attachments are written in list order, and fromJson reads them back in the same order.
        val a = JSONArray()
        for (att in attachments) a.put(att.toJson())
        o.put("att", a)
        return o
    }

    companion object {
        /**
         * Key names here must match toJson exactly; a mismatch makes that field come back blank or
         * zero without any error.
         */
        fun fromJson(o: JSONObject): MessageContent {
            val atts = mutableListOf<AttachmentInfo>()
            // A missing "att" array gives an empty attachment list, while an element that is not
            // an object makes getJSONObject throw.
            val a = o.optJSONArray("att")
            if (a != null) for (i in 0 until a.length()) atts.add(AttachmentInfo.fromJson(a.getJSONObject(i)))
            return MessageContent(
                uid = o.optLong("uid"),
                from = o.optString("from"),
                fromAddress = o.optString("fa"),
                replyTo = o.optString("replyTo"),
                to = o.optString("to"),
                cc = o.optString("cc"),
                subject = o.optString("subject"),
                date = o.optLong("date"),
                text = o.optString("text"),
                html = o.optString("html"),
                messageId = o.optString("mid"),
                references = o.optString("refs"),
                attachments = atts
            )
        }
    }
}
