/*
 * Holds one mail account's settings, from server endpoints to notification and folder preferences,
 * with the password kept only in encrypted form. toJson and fromJson convert the account to and
 * from JSON with matching keys and defaults, and copy is built on that round trip.
 */
package com.ab42.mail.core

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Account(
    var id: String = UUID.randomUUID().toString(),
    var email: String = "",
    var passwordData: String = "",
    var provider: String = Providers.AUTO,
    var userName: String = "",
    var senderName: String = "",
    var boxName: String = "",
    var showAddress: Boolean = true,
    var imapHost: String = "",
    var imapPort: Int = 993,
    var imapSecurity: Security = Security.SSL,
    var smtpHost: String = "",
    var smtpPort: Int = 465,
    var smtpSecurity: Security = Security.SSL,
    var saveSentCopy: Boolean = true,
    var signature: String = "",
    var enabled: Boolean = true,
    var notify: Boolean = true,
    var sound: String = "",
    var emptyTrashOnExit: Boolean = false,
    var noSyncFolders: MutableList<String> = mutableListOf(),
    var folderOrder: MutableList<String> = mutableListOf()
) {
    /**
     * Each read decrypts passwordData and each write encrypts again, so only ciphertext is kept in
     * memory and written by toJson.
     */
    var password: String
        get() = Crypto.decrypt(passwordData)
        set(v) { passwordData = Crypto.encrypt(v) }

    /**
     * The email is used as the login when no separate user name is set.
     */
    val loginName: String get() = if (userName.isBlank()) email else userName

    // Отображаемое имя ящика
    val title: String
        get() = if (boxName.isBlank()) email
        else if (showAddress) "$boxName ($email)" else boxName

    // Сортировка папок по порядку этого аккаунта.
    // Папки, которых нет в списке, идут после них в исходном порядке.
    fun ordered(list: List<FolderInfo>): List<FolderInfo> {
        // Without a saved order, the input list is returned as it is.
        if (folderOrder.isEmpty()) return list
        // Maps each folder name to its position in the saved order; a name listed twice keeps its
        // last position.
        val pos = folderOrder.withIndex().associate { (i, n) -> n to i }
        // Folders not in the saved order get the key folderOrder.size + index, so they sort after
        // all listed folders and keep their input order. Example: order [B, A] and list [A, C, B]
        // give the keys A=1, C=3 and B=0, so the result is B, A, C.
        return list.withIndex().sortedWith(
            compareBy({ pos[it.value.fullName] ?: folderOrder.size + it.index }, { it.index })
        ).map { it.value }
    }

    fun syncDisabled(folderFullName: String): Boolean = folderFullName in noSyncFolders

    /**
     * Security values are saved by enum name, and the "password" key holds the encrypted
     * passwordData.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("email", email).put("password", passwordData)
        .put("provider", provider).put("userName", userName).put("senderName", senderName)
        .put("boxName", boxName).put("showAddress", showAddress)
        .put("imapHost", imapHost).put("imapPort", imapPort).put("imapSecurity", imapSecurity.name)
        .put("smtpHost", smtpHost).put("smtpPort", smtpPort).put("smtpSecurity", smtpSecurity.name)
        .put("saveSentCopy", saveSentCopy).put("signature", signature)
        .put("enabled", enabled).put("notify", notify).put("sound", sound)
        .put("emptyTrashOnExit", emptyTrashOnExit)
        .put("noSyncFolders", JSONArray().also { a -> noSyncFolders.forEach { a.put(it) } })
        .put("folderOrder", JSONArray().also { a -> folderOrder.forEach { a.put(it) } })

    /**
     * The JSON round trip gives a copy with the same id and new folder lists, so editing the copy
     * leaves this account unchanged.
     */
    fun copy(): Account = fromJson(toJson())

    companion object {
        // Missing keys get the same defaults as the constructor. optString yields an empty string
        // for a missing key, and a missing folder array becomes an empty list.
        fun fromJson(o: JSONObject): Account = Account(
            id = o.optString("id", UUID.randomUUID().toString()),
            email = o.optString("email"),
            passwordData = o.optString("password"),
            provider = o.optString("provider", Providers.AUTO),
            userName = o.optString("userName"),
            senderName = o.optString("senderName"),
            boxName = o.optString("boxName"),
            showAddress = o.optBoolean("showAddress", true),
            imapHost = o.optString("imapHost"),
            imapPort = o.optInt("imapPort", 993),
            imapSecurity = Security.of(o.optString("imapSecurity")),
            smtpHost = o.optString("smtpHost"),
            smtpPort = o.optInt("smtpPort", 465),
            smtpSecurity = Security.of(o.optString("smtpSecurity")),
            saveSentCopy = o.optBoolean("saveSentCopy", true),
            signature = o.optString("signature"),
            enabled = o.optBoolean("enabled", true),
            notify = o.optBoolean("notify", true),
            sound = o.optString("sound"),
            emptyTrashOnExit = o.optBoolean("emptyTrashOnExit", false),
            noSyncFolders = o.optJSONArray("noSyncFolders")?.let { a -> MutableList(a.length()) { a.optString(it) } } ?: mutableListOf(),
            folderOrder = o.optJSONArray("folderOrder")?.let { a -> MutableList(a.length()) { a.optString(it) } } ?: mutableListOf()
        )
    }
}
