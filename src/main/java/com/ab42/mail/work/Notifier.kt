/*
 * Posts notifications for new mail, one per account, and one combined notification for new RSS
 * entries. Unless night mode is on, it also plays sounds, vibrates and can read a summary aloud.
 * Every public posting call first checks allowed. Both post to the mail channel, so createChannels
 * must have run before them. speak builds a new speech engine for each call, and the engine shuts
 * itself down after its one utterance.
 */
package com.ab42.mail.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.ab42.mail.core.Account
import com.ab42.mail.core.Format
import com.ab42.mail.core.Log
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.RssActivity
import java.util.Locale

object Notifier {

    /**
     * Shared by newMail and newRss. The channel is created silent and without vibration, so any
     * sound or buzz comes from Sounds and vibrate here, which night mode can suppress.
     */
    private const val CHANNEL = "mail"
    /**
     * Public because PushService posts its ongoing foreground notification on this
     * minimum-importance channel.
     */
    const val CHANNEL_SERVICE = "service"
    /**
     * Holds the engine from the latest speak call, and is cleared when its utterance finishes or
     * fails.
     */
    private var tts: TextToSpeech? = null

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, "Новые письма", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Уведомления о новых письмах"
            // The channel stays silent so that audible feedback is decided per account or feed in
            // code, not by the system.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Проверка почты", NotificationManager.IMPORTANCE_MIN)
        )
    }

    /**
     * Read fresh on every call, so a change in settings applies to the next batch.
     */
    val allowed: Boolean
        get() = Prefs.notificationsEnabled && !Prefs.muted

    /** Уведомления о новых письмах: новые сообщения по аккаунтам. */
    fun newMail(ctx: Context, found: Map<Account, List<MessageInfo>>) {
        if (!allowed) return
        val night = Prefs.isNight
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val phrases = mutableListOf<String>()
        for ((acc, msgs) in found) {
            // Accounts with notify off get no notification, no sound and no spoken phrase.
            if (!acc.notify) continue
            // An empty list skips the account. last is the newest message by date and feeds the
            // single-message title and the spoken text.
            val last = msgs.maxByOrNull { it.date } ?: continue
            // One message from Ann gives "Новое письмо от Ann". Three messages give "Новых писем:
            // 3, " followed by the account title.
            val title = if (msgs.size == 1) "Новое письмо от ${last.sender}"
                        else "Новых писем: ${msgs.size}, ${acc.title}"
            val open = Intent(ctx, MainActivity::class.java).apply {
                putExtra(MainActivity.EXTRA_ACCOUNT, acc.id)
                putExtra(MainActivity.EXTRA_FOLDER, "INBOX")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code comes from the account id, so each account keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras.
            val pi = PendingIntent.getActivity(
                ctx, acc.id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val style = Notification.InboxStyle()
            // At most six lines are shown, taken in list order rather than by date.
            for (m in msgs.take(6)) style.addLine("${m.sender}: ${m.subjectText}")
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentTitle(title)
                .setContentText(if (msgs.size == 1) last.subjectText else msgs.joinToString(", ") { it.sender })
                .setSubText(acc.title)
                .setStyle(style)
                .setNumber(msgs.size)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Using the same id per account means new mail replaces that account's earlier
            // notification. A SecurityException is logged and the loop goes on to the next
            // account.
            try { nm.notify(acc.id.hashCode(), n) } catch (e: SecurityException) { Log.error("Уведомление", e) }

            // At night the notification is still posted, but the account sound, vibration and
            // speech are all skipped.
            if (!night) {
                // звуковой сигнал аккаунта
                Sounds.playAccount(acc)
            }
            // Phrases are collected even at night but are only used when it is not night. Several
            // accounts' phrases are joined into one utterance.
            phrases += if (msgs.size == 1)
                "Новое письмо в ящике ${acc.title}, от ${last.sender}, тема ${last.subjectText}."
            else
                "${Format.letters(msgs.size).replaceFirstChar { it.uppercase() }} в ящике ${acc.title}. " +
                    "Последнее от ${last.sender}, тема ${last.subjectText}."
        }
        // There is one vibration per batch, not per account, and none when no account was notified.
        if (!night && phrases.isNotEmpty()) {
            vibrate(ctx)
            if (Prefs.voiceNotify) {
                speak(ctx, phrases.joinToString(" "))
            }
        }
    }

    /** Уведомления о новых записях в RSS-лентах. */
    fun newRss(ctx: Context, found: Map<RssFeed, Int>) {
        // An empty map posts nothing, plays nothing and says nothing.
        if (!allowed || found.isEmpty()) return
        val night = Prefs.isNight
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // With feeds A: 2 and B: 3, total is 5 and text is "A: 2, B: 3".
        val total = found.values.sum()
        val text = found.entries.joinToString(", ") { "${it.key.name}: ${it.value}" }
        val open = Intent(ctx, RssActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A fixed request code and notification id of 77 make each RSS batch replace the previous
        // RSS notification.
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle("Новых записей в RSS-лентах: $total")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(
                ctx, 77, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        try { nm.notify(77, n) } catch (e: SecurityException) { Log.error("Уведомление", e) }

        if (!night) {
            // звук события RSS: собственный каждой ленты или глобальный; "-" — без звука
            for (feed in found.keys) {
                // Each feed plays its own sound once. An empty sound falls back to the global RSS
                // sound, and Sounds.NONE stays silent. RSS never vibrates.
                if (feed.sound == Sounds.NONE) continue
                Sounds.playValue(feed.sound.ifEmpty { Sounds.value(SoundEvent.RSS) })
            }
            if (Prefs.voiceNotify) speak(ctx, "Новых записей в эр эс эс лентах: $total. $text")
        }
    }

    private fun vibrate(ctx: Context) {
        if (!Prefs.vibrate) return
        try {
            val v = ctx.getSystemService(Vibrator::class.java) ?: return
            // The pattern waits 0 ms, buzzes 250 ms, pauses 150 ms and buzzes 250 ms again. A
            // repeat index of -1 plays it once.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 250, 150, 250), -1))
        } catch (e: Exception) { Log.error("Вибрация", e) }
    }

    /** Озвучка текста; движок освобождается после произнесения. */
    fun speak(ctx: Context, text: String) {
        // Speech is dropped entirely, not delayed, while a call, voice chat or ringing is going
        // on.
        if (Prefs.voiceSkipInCall) {
            val am = ctx.getSystemService(AudioManager::class.java)
            if (am != null && (am.mode == AudioManager.MODE_IN_CALL ||
                    am.mode == AudioManager.MODE_IN_COMMUNICATION ||
                    am.mode == AudioManager.MODE_RINGTONE)) return // идёт звонок
        }
        // The application context keeps the engine from holding on to the caller's context.
        val app = ctx.applicationContext
        var engine: TextToSpeech? = null
        // The init callback reads the engine through the captured var. If initialisation fails,
        // the engine is shut down without speaking.
        engine = TextToSpeech(app) { status ->
            val t = engine ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) { t.shutdown(); return@TextToSpeech }
            // The Russian locale matches the Russian phrases built above.
            t.language = Locale("ru")
            t.setAudioAttributes(Sounds.attributes())
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Finishing or failing shuts this engine down and clears tts, so no engine
                // outlives its utterance.
                override fun onDone(utteranceId: String?) {
                    t.shutdown(); tts = null
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    t.shutdown(); tts = null
                }
            })
            // Mail and RSS text share the utterance id "newmail".
            t.speak(text, TextToSpeech.QUEUE_ADD, null, "newmail")
        }
        // Overwrites any earlier engine reference. That earlier engine still shuts itself down
        // from its own listener.
        tts = engine
    }

    /**
     * Removes this app's posted notifications through the notification manager.
     */
    fun cancelAll(ctx: Context) = ctx.getSystemService(NotificationManager::class.java).cancelAll()
}
