/*
 * Keeps a foreground service running that gives near-instant mail delivery. Each enabled account
 * whose inbox sync is on gets a thread that holds an IMAP IDLE session on INBOX. When messages
 * arrive, or after every reconnect, the thread runs MailSync.checkAccount and passes anything
 * fresh to Notifier.newMail. The watcher threads share the volatile running flag and the stores
 * set with onDestroy. onDestroy clears the flag and closes every open store to break out of idle.
 * The companion apply decides whether to start, restart or stop the service.
 */
package com.ab42.mail.work

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Log
import com.ab42.mail.core.Prefs
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.MainActivity
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.Timer
import java.util.TimerTask
import javax.mail.Folder
import javax.mail.event.MessageCountAdapter
import javax.mail.event.MessageCountEvent

/**
 * Мгновенная доставка писем: для каждого аккаунта держится соединение
 * с IMAP-папкой INBOX в режиме IDLE. При появлении новых писем запускается
 * проверка ящика и выводится уведомление. Переподключение — с нарастающей
 * задержкой.
 */
class PushService : Service() {

    /**
     * Written on the main thread and read by watcher threads. false ends every watch loop.
     */
    @Volatile private var running = false
    private val threads = mutableListOf<Thread>()
    /**
     * A concurrent set, because watchers add and remove stores while onDestroy copies them.
     */
    private val stores = java.util.concurrent.ConcurrentHashMap.newKeySet<IMAPStore>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop when push is off or no enabled account watches its inbox, so the service never sits
        // idle in the foreground.
        if (!Prefs.push || AccountStore.accounts.none { it.enabled && !MailSync.inboxSyncDisabled(it) }) {
            stopSelf()
            return START_NOT_STICKY
        }

        // The ongoing notification is required while the service runs in the foreground.
        val note = Notification.Builder(this, Notifier.CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle("Мгновенная доставка писем")
            .setContentText("Почта ab42 ждёт новые письма")
            .setContentIntent(PendingIntent.getActivity(this, 1,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
        try {
            // From API 34 a foreground service type must be given.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(42, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(42, note)
        } catch (e: Exception) {
            Log.error("Мгновенная доставка", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // Later start commands only refresh the notification. Threads are created once per
        // instance, so account changes take effect only through apply with restart set to true.
        if (!running) {
            running = true
            // свой поток на каждый включённый аккаунт, кроме ящиков с отключённой синхронизацией входящих
            for (acc in AccountStore.accounts.filter { it.enabled && !MailSync.inboxSyncDisabled(it) }) {
                val t = Thread({ watch(acc) }, "push-${acc.email}")
                threads += t
                t.start()
            }
        }
        return START_STICKY
    }

    private fun watch(acc: Account) {
        // The reconnect delay doubles after each ended session, capped at 300 s: 10, 20, 40, 80,
        // 160, 300, 300 seconds.
        var delay = 10_000L
        while (running) {
            var store: IMAPStore? = null
            val pinger = Timer(true)
            try {
                // The store is registered before use so that onDestroy can close it.
                store = MailClient.openSeparate(acc).also { stores += it }
                val inbox = store.getFolder("INBOX") as IMAPFolder
                inbox.open(Folder.READ_ONLY)
                inbox.addMessageCountListener(object : MessageCountAdapter() {
                    override fun messagesAdded(e: MessageCountEvent) {
                        // The check runs on its own thread instead of inside the event callback.
                        Thread { onNewMail(acc) }.start()
                    }
                })
                // A successful open resets the backoff.
                delay = 10_000L
                // периодический запрос счётчика сообщений держит соединение живым
                pinger.schedule(object : TimerTask() {
                    override fun run() { try { inbox.messageCount } catch (_: Exception) {} }
                }, 540_000L, 540_000L)
                onNewMail(acc) // пропущенное с момента отключения
                // The folder re-enters IDLE for as long as the service runs and INBOX stays open.
                while (running && inbox.isOpen) inbox.idle(false)
            } catch (e: Exception) {
                // Errors after stopping come from connections closed by onDestroy and are not
                // logged.
                if (running) Log.error("Мгновенная доставка ${acc.email}", e)
            } finally {
                pinger.cancel()
                store?.let { stores -= it }
                try { store?.close() } catch (_: Exception) {}
            }
            if (!running) break
            // An interrupt from onDestroy during the sleep ends the loop.
            try { Thread.sleep(delay) } catch (_: InterruptedException) { break }
            delay = minOf(delay * 2, 300_000L)
        }
    }

    /**
     * Errors are logged here so that they never escape into the listener thread or the watch loop.
     */
    private fun onNewMail(acc: Account) {
        try {
            val fresh = MailSync.checkAccount(acc)
            if (fresh.isNotEmpty()) Notifier.newMail(this, mapOf(acc to fresh))
        } catch (e: Exception) {
            Log.error("Мгновенная доставка ${acc.email}", e)
        }
    }

    override fun onDestroy() {
        running = false
        for (t in threads) t.interrupt()
        threads.clear()
        // An interrupt does not end idle(): closing the connections does, off the main thread.
        val open = stores.toList()
        // Closing the stores makes the blocked idle calls throw, which ends the watchers. This
        // runs off the main thread.
        Thread { open.forEach { runCatching { it.close() } } }.start()
        super.onDestroy()
    }

    companion object {
        /** Запуск, перезапуск или остановка сервиса по текущим настройкам. */
        fun apply(ctx: Context, restart: Boolean = false) {
            val intent = Intent(ctx, PushService::class.java)
            // Uses the same condition onStartCommand uses to stop itself.
            val enable = Prefs.push && AccountStore.accounts.any { it.enabled && !MailSync.inboxSyncDisabled(it) }
            if (!enable) {
                ctx.stopService(intent)
                return
            }
            try {
                // Stopping first lets a new instance re-read the accounts and start fresh threads.
                if (restart) ctx.stopService(intent)
                ctx.startForegroundService(intent)
            } catch (e: Exception) {
                Log.error("Запуск мгновенной доставки", e)
            }
        }
    }
}
