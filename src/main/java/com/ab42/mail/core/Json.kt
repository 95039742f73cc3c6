package com.ab42.mail.core

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** JSON-хранение: безопасное чтение и запись через .tmp + rename. */
object Json {
    /**
     * A missing or unparsable file yields an empty array. Only parse and IO errors are logged.
     */
    fun readArray(f: File): JSONArray = try {
        if (f.exists()) JSONArray(f.readText()) else JSONArray()
    } catch (e: Exception) { Log.error("Чтение ${f.name}", e); JSONArray() }

    /**
     * Null means missing or unreadable, unlike readArray.
     */
    fun readObject(f: File): JSONObject? = try {
        if (f.exists()) JSONObject(f.readText()) else null
    } catch (e: Exception) { Log.error("Чтение ${f.name}", e); null }

    /** Пишет во временный файл и переименовывает его; если переименование не удалось — пишет напрямую. */
    fun write(f: File, text: String) {
        try {
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".tmp")
            tmp.writeText(text)
            // The fallback write is not atomic. The tmp is deleted so no stale copy lingers.
            if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
        } catch (e: Exception) { Log.error("Запись ${f.name}", e) }
    }
}
