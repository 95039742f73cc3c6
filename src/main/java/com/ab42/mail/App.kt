/*
 * Loads the log, settings and every store once at process start, creates notification channels,
 * schedules the check job and chains a crash logger, then opens a one-shot latch that awaitReady
 * waits on.
 */
package com.ab42.mail

import android.app.Application
import android.content.Context
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.Crypto
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.core.Sounds
import com.ab42.mail.core.TemplateStore
import com.ab42.mail.work.CheckJobService
import com.ab42.mail.work.Notifier
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Инициализация журнала, настроек и хранилищ
        Log.init(this)
        Prefs.init(this)
        // Crypto is set up before the account store, since each Account reads and writes its
        // password through Crypto.
        Crypto.init(this)
        AccountStore.init(this)
        TemplateStore.init(this)
        AddressBook.init(this)
        SenderFolders.init(this)
        RssStore.init(this)
        MailCache.init(this)
        Sounds.init(this)

        Notifier.createChannels(this)
        CheckJobService.schedule(this)

        // The previous handler is still called after logging, so the default crash handling is
        // kept; it may be null, in which case only the log entry is made.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.error("Сбой приложения", e)
            prev?.uncaughtException(t, e)
        }

        // This is counted down last, so awaitReady returns only after every init above has
        // finished, or after its timeout if one of them throws.
        ready.countDown()
    }

    companion object {
        private val ready = CountDownLatch(1)

        // Ждёт завершения инициализации в onCreate, но не дольше 10 с.
        fun awaitReady() {
            try {
                ready.await(10, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
            }
        }
    }
}
