package com.ab42.mail.core

import org.json.JSONObject

/** Запомненное правило: письма от этого отправителя — в эту папку. */
class SenderFolder(
    var accountId: String,
    var sender: String,        // каноничный адрес (trim+lowercase)
    var folder: String,
    var folderName: String,
) {
    fun toJson() = JSONObject()
        .put("acc", accountId).put("sender", sender)
        .put("folder", folder).put("name", folderName)

    companion object {
        // Missing keys become empty strings. sender is not canonicalised again here, so stored
        // data must already hold the trimmed, lowercase form.
        fun fromJson(o: JSONObject) = SenderFolder(
            o.optString("acc"), o.optString("sender"),
            o.optString("folder"), o.optString("name")
        )
    }
}
