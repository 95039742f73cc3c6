/*
 * Stores one feed entry and its read flag, serialized under the short keys that fromJson reads
 * back, with defaults for any absent key.
 */
package com.ab42.mail.core

import org.json.JSONObject

class RssItem(
    var id: String = "",
    var title: String = "",
    var link: String = "",
    var date: Long = 0,
    var summary: String = "",
    var read: Boolean = false
) {

    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("t", title)
            .put("l", link)
            .put("d", date)
            .put("s", summary)
            .put("r", read)

    companion object {
        // A missing "r" key reads as false, so such items come back unread.
        fun fromJson(o: JSONObject) =
            RssItem(
                o.optString("id"),
                o.optString("t"),
                o.optString("l"),
                o.optLong("d"),
                o.optString("s"),
                o.optBoolean("r"))
    }
}
