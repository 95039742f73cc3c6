/*
 * Appends timestamped lines to log.txt in the app files directory; until init sets the path,
 * writes are dropped. Writes are serialized on the object, and read yields the whole text, or an
 * empty string if the file is absent or unreadable.
 */
package com.ab42.mail.core

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Локальный журнал ошибок (log.txt в filesDir). */
object Log {
    @Volatile private var file: File? = null

    fun init(ctx: Context) { file = File(ctx.filesDir, "log.txt") }

    fun error(where: String, e: Throwable) {
        write("$where: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString().take(3000)}")
    }

    fun write(text: String) {
        val f = file ?: return
        try {
            synchronized(this) {
                // Rotation is a full delete: once the file passes 1,000,000 bytes, the next entry
                // starts a new file.
                if (f.exists() && f.length() > 1_000_000) f.delete()   // простая ротация
                f.appendText("[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}] $text\n")
            }
        } catch (_: Exception) {}
    }

    fun read(): String = try { file?.takeIf { it.exists() }?.readText().orEmpty() } catch (_: Exception) { "" }
}
