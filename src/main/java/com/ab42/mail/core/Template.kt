/*
 * Holds one text template in mutable fields and converts it to and from a JSON object with the
 * keys id, name, text and atStart.
 */
package com.ab42.mail.core

import org.json.JSONObject
import java.util.UUID

class Template(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var text: String = "",
    var atStart: Boolean = true, // вставлять в начало письма, иначе — в конец
) {
    fun toJson(): JSONObject =
        JSONObject().put("id", id).put("name", name).put("text", text).put("atStart", atStart)

    companion object {
        fun fromJson(o: JSONObject) = Template(
            o.optString("id"),
            o.optString("name"),
            o.optString("text"),
            o.optBoolean("atStart", true),
        )
    }
}
