/*
 * Finds the newest APK in a public cloud folder listing, compares its version with the installed
 * one, downloads it into app storage and can announce it with a notification. check fetches the
 * listing through text and open, uses parse and compare to pick the highest version above the
 * current one, records lastCheck, and looks for a .txt file with the same version to use as notes.
 * download then takes the Info that check returned. The auto and lastCheck settings in Prefs.sp
 * feed due, and schedule registers or cancels the periodic job to match auto.
 */
package com.ab42.mail.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ab42.mail.ui.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Самообновление из публичной папки Я.Диска: ищет APK с наибольшей версией,
 *  сверяет с текущей и скачивает. Авто-проверка раз в 3 дня. */
object Updater {

    // Публичная папка Я.Диска с установочными APK.
    const val FOLDER_URL = ""

    // Адрес API можно подменить свойством ab42mail.update.api (заглушка: stubs/UpdateServer.java).
    private val API: String get() = System.getProperty("ab42mail.update.api", "https://cloud-api.yandex.net/v1/disk/public/resources")
    /**
     * Milliseconds in three days: 3·24·60·60·1000 = 259,200,000, compared with the elapsed time in
     * due.
     */
    private const val THREE_DAYS = 3L * 24 * 60 * 60 * 1000
    private const val JOB_ID = 4202
    private const val CHANNEL = "updates"

    class Info(
        val version: List<Int>,
        val versionText: String,
        val apkName: String,
        val apkUrl: String,
        val notes: String
    )

    // ---------- настройки ----------
    var auto: Boolean
        get() = Prefs.sp.getBoolean("update_auto", false)
        set(v) = Prefs.sp.edit().putBoolean("update_auto", v).apply()

    /**
     * The default of 0 makes due true on the first run once auto is on; check updates it even when
     * no newer APK is found.
     */
    var lastCheck: Long
        get() = Prefs.sp.getLong("update_last", 0)
        set(v) = Prefs.sp.edit().putLong("update_last", v).apply()

    /**
     * Returns "0" when package info fails or versionName is null, so check sees [0] and any
     * numbered APK counts as newer.
     */
    fun currentText(ctx: Context): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    // ---------- сравнение версий ----------
    fun parse(name: String, ext: String): List<Int>? {
        // Only names with the given extension qualify; the match ignores case, so "X.APK" passes
        // for "apk".
        if (!name.endsWith(".$ext", ignoreCase = true)) return null
        val stem = name.dropLast(ext.length + 1)
        // The last dotted number in the stem wins: "mail2-1.3.apk" gives stem "mail2-1.3", matches
        // "2" and "1.3", and returns [1, 3]; a stem without digits yields null.
        val m = Regex("\\d+(\\.\\d+)*").findAll(stem).lastOrNull() ?: return null
        return m.value.split('.').mapNotNull { it.toIntOrNull() }
    }

    /**
     * Missing parts count as 0, so [1, 2] equals [1, 2, 0], and parts compare as numbers, so [1,
     * 10] is above [1, 9].
     */
    fun compare(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = if (i < a.size) a[i] else 0
            val y = if (i < b.size) b[i] else 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    // ---------- сеть ----------
    private fun open(url: String): HttpURLConnection {
        var u = url
        // Redirects are followed by hand for at most six hops; a 2xx connection goes back to the
        // caller, who must disconnect it.
        repeat(6) {
            val c = URL(u).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 20000
            c.readTimeout = 60000
            c.setRequestProperty("User-Agent", "AB42Mail-Android")
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: run { c.disconnect(); throw Exception("Сервер не указал адрес загрузки") }
                // Resolving Location against the current URL lets relative redirect targets work.
                u = URL(URL(u), loc).toString()
                c.disconnect()
            } else if (code in 200..299) {
                return c
            } else {
                c.disconnect()
                throw Exception("Сервер обновлений ответил с ошибкой $code")
            }
        }
        throw Exception("Слишком много перенаправлений")
    }

    private fun text(url: String): String {
        val c = open(url)
        // Reads the whole body as UTF-8 and always disconnects, even when reading throws.
        try { return c.inputStream.readBytes().toString(Charsets.UTF_8) } finally { c.disconnect() }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Обращается к Я.Диску и возвращает сведения о самой свежей версии, если она
     *  новее текущей — иначе null. */
    fun check(ctx: Context): Info? {
        val key = enc(FOLDER_URL)
        val listing = text("$API?public_key=$key&limit=1000")
        val root = JSONObject(listing)
        // A listing without _embedded.items returns null before lastCheck is set.
        val items = root.optJSONObject("_embedded")?.optJSONArray("items") ?: return null

        // Parts that are not plain numbers are dropped: "2.1-beta" splits into "2" and "1-beta"
        // and becomes [2].
        val current = currentText(ctx).split('.').mapNotNull { it.trim().toIntOrNull() }
        var best: Pair<List<Int>, JSONObject>? = null
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("type") != "file") continue
            val name = item.optString("name")
            val v = parse(name, "apk") ?: continue
            // A candidate must be strictly above both current and the best so far, so of two equal
            // versions the first listed is kept.
            if (compare(v, current) > 0 && (best == null || compare(v, best.first) > 0)) best = v to item
        }
        lastCheck = System.currentTimeMillis()
        val (v, item) = best ?: return null
        val apkName = item.optString("name")
        // The item's own "file" link is preferred; only when it is empty is the download endpoint
        // asked.
        val href = item.optString("file").ifEmpty { downloadUrl(apkName) }

        // заметки из .txt с той же версией
        var notes = ""
        for (j in 0 until items.length()) {
            val f = items.getJSONObject(j)
            val v2 = parse(f.optString("name"), "txt") ?: continue
            // Zero padding lets "1.2.txt" match version [1, 2, 0]; the loop stops at the first
            // match even if reading it fails, leaving notes empty.
            if (compare(v2, v) == 0) {
                try {
                    val h = f.optString("file").ifEmpty { downloadUrl(f.optString("name")) }
                    // Strips a leading byte-order mark before trimming whitespace.
                    notes = text(h).trimStart('\uFEFF').trim()
                } catch (_: Exception) { }
                break
            }
        }
        return Info(v, v.joinToString("."), apkName, href, notes)
    }

    private fun downloadUrl(name: String): String {
        val path = enc("/" + name)
        // getString throws when the response has no href, so check fails instead of returning an
        // empty link.
        return JSONObject(text("$API/download?public_key=${enc(FOLDER_URL)}&path=$path")).getString("href")
    }

    /** Скачивает APK во внутреннюю папку приложения и возвращает файл. Старые файлы удаляются. */
    fun download(ctx: Context, info: Info): File {
        val dir = File(ctx.filesDir, "update").apply { mkdirs() }
        // Emptying the folder first leaves only the newly downloaded APK, named after versionText.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, info.versionText + ".apk")
        val c = open(info.apkUrl)
        try {
            c.inputStream.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
        } finally { c.disconnect() }
        return out
    }

    // ---------- авто-проверка ----------
    val due: Boolean
        get() = auto && System.currentTimeMillis() - lastCheck >= THREE_DAYS

    /** Регистрирует/снимает фоновую задачу под текущий флажок «Авто». */
    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        // Turning auto off cancels any job registered under JOB_ID.
        if (!auto) { js.cancel(JOB_ID); return }
        // The job runs every 12 hours on any network and survives reboots; the three-day spacing
        // lives in due.
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, UpdateJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(12L * 60 * 60 * 1000)
            .setPersisted(true)
            .build()
        try { js.schedule(job) } catch (e: Exception) { Log.error("Расписание проверки обновлений", e) }
    }

    fun notifyAvailable(ctx: Context, info: Info) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists keeps its current settings, so repeating this
        // each time is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_UPDATE, true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Reusing one request code with FLAG_UPDATE_CURRENT means later notifications update the
        // same PendingIntent.
        val pi = PendingIntent.getActivity(
            ctx, 78, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступна версия " + info.versionText)
            .setContentText("Нажмите, чтобы обновить")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Reusing notification id 78 replaces any earlier update notice; a SecurityException is
        // logged so the caller goes on.
        try { nm.notify(78, n) } catch (e: SecurityException) {
            Log.error("Уведомление об обновлении", e)
        }
    }
}
