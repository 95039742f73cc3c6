/*
 * Keeps per-account rules that route a sender's mail to a folder, stored as a JSON array in
 * senderfolders.json. init must run first: it sets the file and reloads the list, and mutating
 * calls then rewrite the whole file through save. Sender addresses are trimmed and lowercased
 * before matching, so lookups ignore case and surrounding spaces.
 */
package com.ab42.mail.core

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Хранилище «папка по отправителю»: senderfolders.json рядом с данными.
 * Ключ — пара (аккаунт, адрес отправителя).
 */
object SenderFolders {
    private lateinit var file: File
    val all = mutableListOf<SenderFolder>()

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "senderfolders.json")
        val a = Json.readArray(file)
        all.clear()
        for (i in 0 until a.length()) all.add(SenderFolder.fromJson(a.getJSONObject(i)))
    }

    @Synchronized fun save() {
        val a = JSONArray()
        for (f in all) a.put(f.toJson())
        Json.write(file, a.toString())
    }

    private fun key(email: String) = email.trim().lowercase()

    fun find(accId: String, sender: String): SenderFolder? {
        val k = key(sender)
        // A blank sender matches nothing, not even a stored rule with an empty address.
        if (k.isEmpty()) return null
        return all.find { it.accountId == accId && it.sender == k }
    }

    /** Запомнить/переназначить папку для отправителя. */
    fun remember(accId: String, sender: String, folder: String, folderName: String) {
        val k = key(sender)
        if (k.isEmpty()) return
        // Updating in place avoids adding a second rule for the same account and sender.
        val ex = find(accId, k)
        if (ex != null) { ex.folder = folder; ex.folderName = folderName }
        else all.add(SenderFolder(accId, k, folder, folderName))
        save()
    }

    /** Забыть правило отправителя. */
    fun forget(accId: String, sender: String): Boolean {
        val k = key(sender)
        val removed = all.removeAll { it.accountId == accId && it.sender == k }
        if (removed) save()
        return removed
    }

    /** Почистить все правила аккаунта. */
    fun forgetAccount(accId: String) {
        if (all.removeAll { it.accountId == accId }) save()
    }
}
