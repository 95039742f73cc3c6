/*
 * Keeps per-account mail data as JSON files under filesDir/cache/<accId>: a folder list, one
 * message-list file per folder, and per-message content files and attachment directories inside a
 * folder-keyed subdirectory. init must run first, since dir is lateinit. All reads and writes go
 * through Json, so a missing or corrupt file reads as an empty list or null. The last known UID is
 * kept in Prefs.sp instead.
 */
package com.ab42.mail.core

import android.content.Context
import java.io.File
import org.json.JSONArray

/** Локальный кэш почтовых папок и писем: папки, метаданные писем (список) и содержимое (тело/вложения). */
object MailCache {
    private lateinit var dir: File

    fun init(ctx: Context) { dir = File(ctx.filesDir, "cache") }

    /**
     * Characters other than ASCII letters, digits, '_' and '-' become '_', the result is cut to 80
     * chars, and '_' plus the unsigned hashCode of the raw name is appended, so "A/B" and "A.B"
     * sanitize alike but still get different keys unless their hashes collide.
     */
    private fun safe(s: String): String =
        s.replace(Regex("[^A-Za-z0-9_\\-]"), "_").take(80) + "_" + s.hashCode().toUInt()

    // ---- Папки ----
    fun folders(accId: String): List<FolderInfo> {
        val a = Json.readArray(File(dir, "$accId/folders.json"))
        return List(a.length()) { FolderInfo.fromJson(a.getJSONObject(it)) }
    }
    fun saveFolders(accId: String, list: List<FolderInfo>) =
        Json.write(File(dir, "$accId/folders.json"), JSONArray().apply { list.forEach { put(it.toJson()) } }.toString())

    // ---- Метаданные писем (список) ----
    fun messages(accId: String, folder: String): List<MessageInfo> {
        val a = Json.readArray(File(dir, "$accId/${safe(folder)}.json"))
        return List(a.length()) { MessageInfo.fromJson(a.getJSONObject(it)) }
    }
    fun saveMessages(accId: String, folder: String, list: List<MessageInfo>) =
        Json.write(File(dir, "$accId/${safe(folder)}.json"), JSONArray().apply { list.forEach { put(it.toJson()) } }.toString())

    // ---- Содержимое ----
    fun content(accId: String, folder: String, uid: Long): MessageContent? =
        Json.readObject(File(dir, "$accId/${safe(folder)}/$uid.json"))?.let { MessageContent.fromJson(it) }

    fun saveContent(accId: String, folder: String, c: MessageContent) =
        Json.write(File(dir, "$accId/${safe(folder)}/${c.uid}.json"), c.toJson().toString())

    fun attachmentDir(accId: String, folder: String, uid: Long): File =
        File(dir, "$accId/${safe(folder)}/att_$uid")

    fun deleteContent(accId: String, folder: String, uid: Long) {
        File(dir, "$accId/${safe(folder)}/$uid.json").delete()
        attachmentDir(accId, folder, uid).deleteRecursively()
    }

    /**
     * The folder's content directory and its message-list file sit side by side as <key> and
     * <key>.json, so both are removed.
     */
    fun clearFolder(accId: String, folder: String) {
        File(dir, "$accId/${safe(folder)}").deleteRecursively()
        File(dir, "$accId/${safe(folder)}.json").delete()
    }

    /** Удаляет весь кэш ящика. */
    fun deleteAccount(accId: String) = File(dir, accId).deleteRecursively()

    /** Полный сброс кэша: все папки, письма и вложения. */
    fun clearAll() = dir.deleteRecursively()

    // ---- Последний известный UID ящика ----
    fun lastUid(accId: String): Long = Prefs.sp.getLong("lastuid_$accId", -1L)
    /**
     * lastUid returns -1 when no value has been stored under lastuid_<accId>.
     */
    fun setLastUid(accId: String, uid: Long) = Prefs.sp.edit().putLong("lastuid_$accId", uid).apply()
}
