/*
 * Stores app settings in a private SharedPreferences file named "settings" and exposes them as
 * typed properties: each getter reads a key with a fixed default, and each setter writes through
 * one generic put. init must run before any other member is used, because sp is lateinit. The
 * color and font-size setters also increase styleStamp, so code that reads the appearance can
 * notice a change by comparing one number. The object also works out whether the night window is
 * active, and it exports and imports settings as JSON without the per-account state.
 */
package com.ab42.mail.core

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import java.util.Calendar
import org.json.JSONObject

object Prefs {
    lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The scheme is applied only when no "scheme" key is stored yet, for example on first
        // launch when the storage is empty.
        if (!sp.contains("scheme")) Colors.applyScheme(Colors.CONTRAST)
    }

    // --- низкоуровнево ---
    private fun b(k: String, d: Boolean) = sp.getBoolean(k, d)
    private fun i(k: String, d: Int) = sp.getInt(k, d)
    private fun s(k: String, d: String) = sp.getString(k, d) ?: d
    /**
     * Boolean, Int and Long keep their own types; any other value, such as a Double or an enum, is
     * saved as its toString text. apply() writes the change in the background.
     */
    private fun put(k: String, v: Any) { sp.edit().apply { when (v) {
        is Boolean -> putBoolean(k, v); is Int -> putInt(k, v); is Long -> putLong(k, v)
        else -> putString(k, v.toString()) }; apply() } }

    // --- текущее состояние ---
    var currentAccountId: String
        get() = s("currentAccount", ""); set(v) = put("currentAccount", v)
    /**
     * The key is made per account, e.g. "folder_a1"; an account with no saved folder gets INBOX.
     */
    fun currentFolder(accId: String) = s("folder_$accId", "INBOX")
    fun setCurrentFolder(accId: String, folder: String) = put("folder_$accId", folder)
    var welcomeShown: Boolean
        get() = b("welcomeShown", false); set(v) = put("welcomeShown", v)

    // --- внешний вид ---
    var scheme: String
        get() = s("scheme", Colors.CONTRAST); set(v) = put("scheme", v)
    fun color(key: String, def: String) = s("color_$key", def)
    /**
     * styleStamp++ reads the stamp and then stores it plus one, so the stamp changes even when the
     * new color equals the old one.
     */
    fun setColor(key: String, value: String) { put("color_$key", value); styleStamp++ }
    var fontSize: Int
        get() = i("fontSize", 16); set(v) { put("fontSize", v); styleStamp++ }
    /** Растёт при каждом изменении цвета или размера шрифта */
    var styleStamp: Int
        get() = i("styleStamp", 0); set(v) = put("styleStamp", v)

    // --- звуки ---
    var soundsEnabled: Boolean
        get() = b("soundsEnabled", true); set(v) = put("soundsEnabled", v)
    var soundVolume: Int
        get() = i("soundVolume", 80); set(v) = put("soundVolume", v)
    var soundUsage: Int
        get() = i("soundUsage", AudioAttributes.USAGE_ASSISTANCE_SONIFICATION); set(v) = put("soundUsage", v)
    fun sound(event: String, def: String) = s("snd_$event", def)
    fun setSound(event: String, file: String) = put("snd_$event", file)

    // --- уведомления ---
    var notificationsEnabled: Boolean
        get() = b("notifications", true); set(v) = put("notifications", v)
    var muteUntil: Long
        get() = sp.getLong("muteUntil", 0); set(v) = put("muteUntil", v)
    /**
     * The default of 0 is always in the past, so the app is muted only while a deadline set later
     * is still ahead.
     */
    val muted get() = muteUntil > System.currentTimeMillis()
    var vibrate: Boolean
        get() = b("vibrate", true); set(v) = put("vibrate", v)
    /** «Голосовые уведомления» */
    var voiceNotify: Boolean
        get() = b("voiceNotify", false); set(v) = put("voiceNotify", v)
    var voiceSkipInCall: Boolean
        get() = b("voiceSkipInCall", true); set(v) = put("voiceSkipInCall", v)
    // «Ночной режим»: окно в минутах от полуночи, может переходить через полночь
    var nightMode: Boolean
        get() = b("nightMode", false); set(v) = put("nightMode", v)
    var nightFrom: Int
        get() = i("nightFrom", 1380); set(v) = put("nightFrom", v)
    var nightTo: Int
        get() = i("nightTo", 420); set(v) = put("nightTo", v)
    val isNight: Boolean get() {
        if (!nightMode) return false
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // With the defaults 1380 (23:00) and 420 (07:00), from > to, so the window wraps past
        // midnight: 23:30 gives 1410 ≥ 1380, which is night; 06:59 gives 419 < 420, which is
        // night; 12:00 gives 720, which is not. When from == to, the range is empty and the result
        // is never night.
        return if (nightFrom <= nightTo) now in nightFrom until nightTo
               else now >= nightFrom || now < nightTo
    }

    // --- автопроверка ---
    var checkInterval: Int
        get() = i("checkInterval", 15); set(v) = put("checkInterval", v)
    var checkOnStart: Boolean
        get() = b("checkOnStart", true); set(v) = put("checkOnStart", v)
    var wifiOnly: Boolean
        get() = b("wifiOnly", false); set(v) = put("wifiOnly", v)

    // --- вид ленты ---
    var senderFirst: Boolean
        get() = b("senderFirst", true); set(v) = put("senderFirst", v)
    var newestFirst: Boolean
        get() = b("newestFirst", true); set(v) = put("newestFirst", v)
    var showDate: Boolean
        get() = b("showDate", true); set(v) = put("showDate", v)
    var pageSize: Int
        get() = i("pageSize", 50); set(v) = put("pageSize", v)
    var threadsEnabled: Boolean
        get() = b("threads", false); set(v) = put("threads", v)
    var threadsBySender: Boolean
        get() = b("threadsBySender", true); set(v) = put("threadsBySender", v)
    var collapseThreadOnBack: Boolean
        get() = b("collapseOnBack", true); set(v) = put("collapseOnBack", v)

    // --- чтение ---
    var markReadOnOpen: Boolean
        get() = b("markRead", true); set(v) = put("markRead", v)
    var showHtml: Boolean
        get() = b("showHtml", true); set(v) = put("showHtml", v)

    // --- действия ---
    var confirmDelete: Boolean
        get() = b("confirmDelete", true); set(v) = put("confirmDelete", v)
    var protectFlagged: Boolean
        get() = b("protectFlagged", false); set(v) = put("protectFlagged", v)
    var replyAboveQuote: Boolean
        get() = b("replyAbove", true); set(v) = put("replyAbove", v)

    var collectAddresses: Boolean
        get() = b("collect", true); set(v) = put("collect", v)

    var rememberSenderFolder: Boolean
        get() = b("rememberSenderFolder", false); set(v) = put("rememberSenderFolder", v)

    var push: Boolean
        get() = b("push", false); set(v) = put("push", v)

    var rssWithMail: Boolean
        get() = b("rssWithMail", true); set(v) = put("rssWithMail", v)

    var rssGroupBySite: Boolean
        get() = b("rssGroupBySite", false); set(v) = put("rssGroupBySite", v)

    var autoDownloadMb: Int
        get() = i("autoDownloadMb", 0); set(v) = put("autoDownloadMb", v)

    /** Экспорт настроек в JSON без служебного состояния. */
    fun exportJson(): JSONObject {
        val o = JSONObject()
        for ((k, v) in sp.all) {
            // служебное состояние не переносим
            if (k.startsWith("lastuid_") || k.startsWith("folder_") || k == "currentAccount" || k == "muteUntil") continue
            o.put(k, v)
        }
        return o
    }
    /**
     * Keys are written over existing values; stored keys that the JSON does not contain are left
     * as they are.
     */
    fun importJson(o: JSONObject) {
        val e = sp.edit()
        o.keys().forEach { k ->
            val v = o.get(k)
            when (v) {
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is Double -> e.putInt(k, v.toInt())
                else -> e.putString(k, v.toString())
            }
        }
        // All the keys are committed in one apply, so they are written together.
        e.apply()
    }
}
