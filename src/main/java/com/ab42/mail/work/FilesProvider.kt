/*
 * Serves files from the app's internal files directory through content URIs under AUTHORITY.
 * uriFor builds a URI from a file's path relative to filesDir, with one segment per path
 * component. file() reverses this by joining the segments onto filesDir and rejects any result
 * whose canonical path leaves that directory. query reports only name and size, and getType
 * guesses the MIME type from the extension. openFile opens read-only whatever mode is asked, and
 * insert, update and delete change nothing.
 */
package com.ab42.mail.work

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Отдаёт файлы из внутреннего каталога files/ по content:// URI.
 * Только чтение.
 */
class FilesProvider : ContentProvider() {

    private fun file(uri: Uri): File {
        // Without a context, before onCreate, every URI is refused.
        val ctx = context ?: throw SecurityException()
        val f = File(ctx.filesDir, uri.pathSegments.joinToString("/"))
        // защита от ухода за пределы каталога (path traversal)
        val base = ctx.filesDir.canonicalPath
        val path = f.canonicalPath
        // For example, the segments "..", "x" resolve outside base and are rejected. Adding the
        // separator stops a sibling such as "files2" from passing the prefix check. Empty segments
        // give base itself, which is allowed.
        if (path != base && !path.startsWith(base + File.separator)) throw SecurityException("Неверный путь")
        return f
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        args: Array<out String>?, sort: String?,
    ): Cursor {
        val f = file(uri)
        val c = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        // File.length() gives 0 for a missing file, so query returns a row even then.
        c.addRow(arrayOf(f.name, f.length()))
        return c
    }

    override fun getType(uri: Uri): String? = mime(file(uri).name)

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?,
    ) = 0

    companion object {
        const val AUTHORITY = "com.ab42.mail.files"

        fun uriFor(ctx: Context, file: File): Uri {
            // путь относительно files/
            val rel = file.canonicalPath.removePrefix(ctx.filesDir.canonicalPath).trimStart('/')
            val b = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
            rel.split('/').forEach { b.appendPath(it) }
            return b.build()
        }

        /**
         * The extension is lowercased, so "report.PDF" is looked up as "pdf". A name without a dot
         * gives "", which falls back to application/octet-stream.
         */
        fun mime(name: String): String =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
    }
}
