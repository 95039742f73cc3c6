/*
 * Round-trips an attachment's name, size, MIME type, index and local path through JSON. Missing
 * keys read back as empty strings or zero.
 */
package com.ab42.mail.core

import org.json.JSONObject

class AttachmentInfo(var name: String, var size: Long, var mime: String, var index: Int, var localPath: String = "") {
    fun toJson() = JSONObject().put("name", name).put("size", size).put("mime", mime).put("index", index).put("path", localPath)
    companion object { fun fromJson(o: JSONObject) = AttachmentInfo(o.optString("name"), o.optLong("size"), o.optString("mime"), o.optInt("index"), o.optString("path")) }
}
