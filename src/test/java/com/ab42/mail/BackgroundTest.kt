/*
 * Covers the work that runs without the UI: the scheduled mail check and push watching. Scheduling
 * follows a boot broadcast that reads Prefs. runJob builds CheckJobService, calls onStartJob
 * itself and waits until the job reports it has finished. Notifications are read back as a set of
 * titles, so a later check that posts nothing new leaves the set unchanged. The push test starts
 * PushService from the intent the boot broadcast produced, and uses MailCache uids to tell when
 * each box is being watched.
 */
package com.ab42.mail

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.work.CheckJobService
import com.ab42.mail.work.PushService
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class BackgroundTest : AppCase() {
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs
    private val titles get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    /**
     * waitUntil { true } idles the main looper once, which lets the boot receiver run before the
     * jobs are read.
     */
    private fun boot() { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); waitUntil { true } }

    /** Runs the check job as JobScheduler would and waits until it reports itself finished. */
    private fun runJob() {
        val s = Robolectric.buildService(CheckJobService::class.java).create().get()
        // JobParameters is built by reflection from its longest constructor: ints get 4201,
        // booleans get false, everything else gets null.
        val c = JobParameters::class.java.constructors.maxBy { it.parameterCount }
        val args = c.parameterTypes.map<Class<*>, Any?> { when (it) { Int::class.java -> 4201; Boolean::class.java -> false; else -> null } }
        assertTrue(s.onStartJob(c.newInstance(*args.toTypedArray()) as JobParameters))
        waitUntil { shadowOf(s).isJobFinished }
    }

    @Test
    fun scheduledCheckNotifiesEachBoxQuietlyAtNightAndTheMenuMutes() {
        assertEquals(0, jobs.size)   // без ящиков задание не ставится
        val a = account("anna@example.com"); val b = account("boris@example.com")
        Prefs.checkInterval = 30; boot()
        // A 30-minute setting schedules exactly one job repeating every 1,800,000 ms; setting 0
        // and booting again removes it.
        assertEquals(30 * 60_000L, jobs.single().intervalMillis)
        Prefs.checkInterval = 0; boot()
        assertEquals(0, jobs.size)

        deliver(a.email, "Старое"); runJob()   // первое наполнение: уведомлять не о чем
        assertEquals(emptySet<String>(), titles)
        deliver(a.email, "Первое"); deliver(a.email, "Второе"); deliver(b.email, "Отчёт")
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        // The night window starts at the current minute and ends an hour later, wrapping past
        // midnight with % 1440: at 23:30 (1410) the end is (1410+60) % 1440 = 30.
        Prefs.nightMode = true; Prefs.nightFrom = now; Prefs.nightTo = (now + 60) % 1440
        Prefs.voiceNotify = true
        runJob()
        // anna's two messages share one count notification titled with the box, and boris's single
        // message names its sender; in night mode there is no vibration and no speech.
        assertEquals(setOf("Новых писем: 2, anna@example.com", "Новое письмо от Отправитель"), titles)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertFalse(vibrator.isVibrating)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        Prefs.nightMode = false
        a.notify = false; AccountStore.save()   // ящик без уведомлений: ни уведомления, ни вибрации
        deliver(a.email, "Тихое"); runJob()
        assertFalse(vibrator.isVibrating)
        // The set still holds only the earlier titles, because the muted box posts nothing.
        assertEquals(setOf("Новых писем: 2, anna@example.com", "Новое письмо от Отправитель"), titles)
        deliver(b.email, "Ещё")
        runJob()
        assertTrue(vibrator.isVibrating)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech happens only after the engine reports a successful init, which is simulated here.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Новое письмо в ящике boris@example.com, от Отправитель, тема Ещё.", tts.lastSpokenText)

        Prefs.checkOnStart = false
        val main = open(MainActivity::class.java)
        // Muting for 30 minutes clears the posted notifications, and the next check posts none.
        tap(main, "Меню"); pick("Отключить все уведомления"); pick("на 30 минут")
        assertTrue(Prefs.muted)
        assertEquals(emptySet<String>(), titles)
        deliver(b.email, "Без уведомления"); runJob()
        assertEquals(emptySet<String>(), titles)
    }

    @Test
    fun pushWatchesEnabledBoxesAndNotifiesOfArrivals() {
        val a = account("anna@example.com"); val b = account("boris@example.com")
        val off = account("off@example.com").apply { enabled = false }; AccountStore.save()
        Prefs.push = true; boot()
        val started = shadowOf(app).nextStartedService
        assertEquals(PushService::class.java.name, started.component!!.className)
        val ctl = Robolectric.buildService(PushService::class.java, started).create().startCommand(0, 1)
        try {
            assertEquals(42, shadowOf(ctl.get()).lastForegroundNotificationId)
            // A uid of 0 or more shows that a box's mailbox has been read; -1 means it never was,
            // which is how the disabled box is checked below.
            waitUntil { MailCache.lastUid(a.id) >= 0 && MailCache.lastUid(b.id) >= 0 }
            deliver(b.email, "Срочное", from = "Начальник <boss@example.com>")
            // The message arrives through push alone; runJob is not called.
            waitUntil { "Новое письмо от Начальник" in titles }
            assertEquals(-1L, MailCache.lastUid(off.id))   // выключенный ящик не слушается

            Prefs.push = false
            // A new start command with push turned off makes the service stop itself.
            ctl.startCommand(0, 2)
            assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        } finally { ctl.destroy() }
        // остановленный сервис закрывает соединения: наблюдатели не ждут в IDLE новых писем
        waitUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("push-") } }
    }
}
