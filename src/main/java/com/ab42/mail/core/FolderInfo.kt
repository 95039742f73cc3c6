package com.ab42.mail.core

import org.json.JSONObject

/**
 * A folder of one account: fullName is the server's name, name the display form built by
 * MailClient.folders, total and unread the counts of the last listing. MailCache stores the list.
 */
class FolderInfo(val fullName: String, val name: String, val kind: FolderKind = FolderKind.OTHER) {
    var total = 0
    var unread = 0

    // Что видит пользователь: особая папка — по-русски по своему виду (как в SmartFolder.kinds), прочие — своим именем
    val title: String
        get() = if (kind == FolderKind.OTHER) name else SmartFolder.kinds.first { it.first == kind }.second

    fun toJson(): JSONObject = JSONObject()
        .put("full", fullName).put("name", name).put("kind", kind.name)
        .put("total", total).put("unread", unread)

    companion object {
        // A missing or unknown kind reads back as OTHER.
        fun fromJson(o: JSONObject) = FolderInfo(
            o.optString("full"), o.optString("name"),
            FolderKind.entries.firstOrNull { it.name == o.optString("kind") } ?: FolderKind.OTHER
        ).apply { total = o.optInt("total"); unread = o.optInt("unread") }
    }
}
