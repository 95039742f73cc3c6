/*
 * Opens each settings page, changes one option through its controls, and then checks the part of
 * the app that reads it. These parts are the message list, attachment download and deletion, the
 * background job and push service, sounds, colours, the smart folder, RSS grouping, updates, the
 * error log, emptying trash on exit, and settings transfer. page opens a section by its page
 * extra, and set also taps a label and picks an optional choice. openStarted follows the activity
 * that a screen started. Tests with mail create mailboxes and deliver messages first, then use
 * waitUntil for work that finishes in the background.
 */
package com.ab42.mail

import android.app.Activity
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.Colors
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.core.Template
import com.ab42.mail.core.TemplateStore
import com.ab42.mail.core.Updater
import com.ab42.mail.ui.AccountEditActivity
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.RssActivity
import com.ab42.mail.ui.SettingsActivity
import com.ab42.mail.work.PushService
import java.io.File
import javax.activation.DataHandler
import javax.mail.Flags
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Each settings section changes what its reader uses; settings travel through a file. */
class SettingsTest : AppCase() {
    /**
     * The page extra selects which section SettingsActivity shows.
     */
    private fun page(p: String) = open(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("page", p))

    /** Opens page [p], taps [label] and picks [choice] when given. */
    private fun set(p: String, label: String, choice: String? = null) = page(p).also { tap(it, label); choice?.let(::pick) }

    /**
     * Opens the activity that a most recently started, with the same intent.
     */
    private fun openStarted(a: Activity): Activity = shadowOf(a).nextStartedActivity.let {
        open(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it)
    }

    /**
     * Read afresh on each use, so it reflects jobs scheduled by the preceding taps.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs

    @Test
    fun everySectionOpens() {
        val s = open(SettingsActivity::class.java)
        for (t in listOf("Аккаунты", "Список писем", "Чтение", "Действия с письмами", "Проверка почты", "Уведомления",
                "Звуки", "Внешний вид", "Умная папка", "RSS-ленты", "Шаблоны", "Перенос настроек", "Обновления", "Журнал ошибок")) {
            tap(s, t)
            // Each section label must open a screen titled with that same label.
            assertEquals(t, openStarted(s).title)
        }
    }

    @Test
    fun listSettingsGroupThreadsInMain() {
        account("a@example.com")
        // i counts minutes back: Отчёт now, Re: Отчёт one minute ago, Отпуск two minutes ago.
        for ((i, subj) in listOf("Отчёт", "Re: Отчёт", "Отпуск").withIndex())
            deliver("a@example.com", subj, date = java.util.Date(System.currentTimeMillis() - i * 60000L))
        set("list", "Цепочки собираются", "по теме")
        set("list", "Объединять письма в цепочки")
        val m = open(MainActivity::class.java)
        waitUntil { rows(m).size == 2 }
        // Grouping by subject joins Отчёт and its reply into one thread. That leaves two rows,
        // with the newest thread first.
        assertTrue(rows(m)[0], rows(m)[0].startsWith("Цепочка: Отчёт"))
    }

    @Test
    fun readingAndActionSettingsReachTheMessage() {
        val a = account("a@example.com")
        // Puts a Trash folder on the server, which the folder-count wait and the later Trash check
        // rely on.
        deliver("a@example.com", "Старое", folder = "Trash")
        deliver("a@example.com", "Соседнее")
        deliver("a@example.com", "Счёт") { msg ->
            msg.setContent(MimeMultipart(MimeBodyPart().apply { setText("Счёт во вложении", "UTF-8") },
                MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource("%PDF-1".toByteArray(), "application/pdf")); fileName = "schet.pdf" }))
        }
        set("reading", "Скачивать вложения", "до 1 МБ")
        set("actions", "Спрашивать перед удалением")
        val m = open(MainActivity::class.java)
        // The inbox rows and the synced folder list must both be present before the message is
        // opened and deleted.
        waitUntil { rows(m).size == 2 && MailCache.folders(a.id).size > 1 }
        row(m, "Непрочитано, Отправитель, Счёт")
        val msg = openStarted(m)
        // Waits until the PDF, which the 1 MB limit allows, has been written to a local file.
        waitUntil { MailCache.content(a.id, "INBOX", msg.intent.getLongExtra("uid", 0))?.attachments?.single()?.localPath?.let { File(it).exists() } == true }
        tap(msg, "Удалить")
        // After the delete, the message is expected in Trash on the server, and only the neighbour
        // remains in the inbox.
        waitUntil { "Счёт" in serverSubjects("a@example.com", "Trash") }
        assertEquals(listOf("Соседнее"), serverSubjects("a@example.com"))
    }

    @Test
    fun checkAndNotifySettingsReachJobAndPush() {
        account("a@example.com"); account("b@example.com")
        set("check", "Проверять почту в фоне", "каждый час")
        // Hourly is 60 × 60 × 1000 = 3,600,000 ms, and exactly one job is expected.
        assertEquals(3_600_000L, jobs.single().intervalMillis)
        set("notify", "Голосовые уведомления")
        set("check", "Мгновенная доставка писем")
        val started = shadowOf(app).nextStartedService
        assertEquals(PushService::class.java.name, started.component!!.className)
        // The service is built from the intent the app started and is given a start command, as
        // the system would.
        val push = Robolectric.buildService(PushService::class.java, started).create().startCommand(0, 1)
        try {
            assertTrue(shadowOf(push.get()).lastForegroundNotification != null)
            // Waits until every account has a recorded last uid before the new message is
            // delivered.
            waitUntil { AccountStore.accounts.all { MailCache.lastUid(it.id) >= 0 } }
            deliver("b@example.com", "Срочно")
            waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            // Движок речи сообщает о готовности, когда Notifier уже запомнил его
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // onInit is repeated on each poll until something has been spoken.
            waitUntil { tts.onInitListener.onInit(TextToSpeech.SUCCESS); tts.lastSpokenText != null }
            // The spoken text is passed as the assertion message, so a mismatch shows what was
            // said.
            assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("Новое письмо в ящике b@example.com, от Отправитель, тема Срочно"))
        } finally { push.destroy() }
    }

    @Test
    fun soundChoicePlaysAndIsStored() {
        AccountStore.accounts.add(com.ab42.mail.core.Account(email = "a@example.com"))
        val players = mutableListOf<ShadowMediaPlayer>()
        // A default media info lets any source be prepared. The listener collects each player
        // created.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, sh -> players += sh }
        val s = page("sounds")
        tap(s, "Ошибка"); pick("start"); press()
        // Picking start for the error event stores the file name start.mp3.
        assertEquals("start.mp3", Sounds.value(SoundEvent.ERROR))
        tap(s, "Новое письмо в ящике"); pick("свой файл"); press()
        val f = File(app.filesDir, "bell.mp3").apply { writeText("x") }
        // Feeds the picker's result back as if the user had chosen bell.mp3.
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { players.any { it.state == ShadowMediaPlayer.State.STARTED && it.sourceUri == Uri.fromFile(f) } }
        // A custom file is stored as uri: followed by its URI.
        assertEquals("uri:${Uri.fromFile(f)}", AccountStore.accounts[0].sound)
    }

    @Test
    fun schemeAndColoursReachScreens() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The screen is stopped while the scheme changes and then restarted.
        c.pause().stop()
        set("look", "Цветовая схема", "Светлая")
        c.restart().resume()
        // Открытый экран пересоздаётся с новой схемой
        waitUntil { (c.get().findViewById<View>(android.R.id.content).background as ColorDrawable).color == Colors.bg }
        // The light scheme's background is opaque white.
        assertEquals(0xFFFFFFFF.toInt(), Colors.bg)
        set("look", "Фон верхней панели", "Синий")
        // Changing a single colour switches the scheme to CUSTOM.
        assertEquals(Colors.CUSTOM, Prefs.scheme)
        val t = views(open(MainActivity::class.java).window.decorView).first { it is TextView && it.text == "Почта demo" }
        // The top panel is the title's parent view.
        assertEquals(0xFF1565C0.toInt(), ((t.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun smartPageFiltersTheSmartFolder() {
        account("a@example.com")
        deliver("a@example.com", "Прочитанное", flags = Flags(Flags.Flag.SEEN))
        deliver("a@example.com", "Новое")
        val s = set("smart", "Название")
        // The first field of the title dialog takes the new name.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Важное"); press()
        tap(s, "Какие письма"); pick("Все письма")
        SmartFolder.active = true
        val m = open(MainActivity::class.java)
        waitUntil { rows(m).size == 2 }
        // The heading combines Почта with the smart folder's name.
        assertEquals("Почта: Важное", m.findViewById<TextView>(0xA10003).text.toString())
    }

    @Test
    fun rssPageGroupsFeedsBySite() {
        for (u in listOf("https://news.example.com/a", "https://news.example.com/b", "https://blog.example.org/c")) RssStore.feeds += RssFeed(url = u)
        set("rss", "Группировать ленты по сайтам")
        // Only the two news.example.com feeds share a site, so exactly one folder row is expected.
        assertEquals(listOf("Папка news.example.com, лент 2"), rows(open(RssActivity::class.java)).filter { it.startsWith("Папка") })
    }

    @Test
    fun updatesAndLogPages() {
        AccountStore.accounts.add(com.ab42.mail.core.Account(email = "a@example.com"))
        set("updates", "Проверять обновления автоматически")
        // Turning on automatic checks sets Updater.auto and schedules an update job.
        assertTrue(Updater.auto && jobs.any { it.service.className.endsWith("UpdateJobService") })
        val u = set("updates", "Проверить обновления сейчас")
        // Checking now returns to the main screen with the update flag set.
        assertTrue(shadowOf(u).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_UPDATE, false))
        Log.write("Сбой: проверка журнала")
        val l = set("log", "Копировать журнал")
        assertTrue(views(l.window.decorView).any { it is TextView && "проверка журнала" in it.text })
        // The written line must reach the page and the copied clipboard text.
        assertTrue("проверка журнала" in app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun emptyTrashOnExitIsSavedAndRuns() {
        val a = account("a@example.com")
        deliver("a@example.com", "Старое", folder = "Trash")
        deliver("a@example.com", "Ненужное", folder = "Trash")
        val e = open(AccountEditActivity::class.java, Intent(app, AccountEditActivity::class.java).putExtra(AccountEditActivity.EXTRA_ID, a.id))
        tap(e, "Очищать корзину при выходе"); tap(e, "Сохранить")
        assertTrue(AccountStore.find(a.id)!!.emptyTrashOnExit)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { MailCache.folders(a.id).size > 1 }
        // Finishing and destroying the main screen is the exit that triggers the emptying.
        c.get().finish(); c.pause().stop().destroy()
        // The server's Trash empties asynchronously.
        waitUntil { serverSubjects("a@example.com", "Trash").isEmpty() }
    }

    @Test
    fun transferRoundTripOnFreshInstall() {
        val a = account("a@example.com")
        TemplateStore.templates += Template(name = "Спасибо", text = "Спасибо за письмо"); TemplateStore.save()
        AddressBook.add("Анна", "anna@example.com", false); AddressBook.save()
        RssStore.feeds += RssFeed(url = "https://news.example.com/rss"); RssStore.save()
        SenderFolders.remember(a.id, "boss@example.com", "Work", "Работа")
        // Every store gets one entry, so the import can be checked for each kind.
        SmartFolder.title = "Важное"; Prefs.threadsEnabled = true
        val f = File.createTempFile("ab42", ".json")
        val s = set("transfer", "Сохранить настройки в файл"); press()
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { said("Настройки сохранены в файл") }
        // Новая установка: пустые файлы и настройки
        for (n in listOf("settings", "crypto")) app.getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear().commit()
        // With the preferences cleared just above, deleting all app files and rerunning onCreate
        // gives the state of a fresh install.
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        app.onCreate()
        assertTrue(AccountStore.accounts.isEmpty() && !Prefs.threadsEnabled)

        // Valid JSON with a foreign format value must be refused with a message.
        val wrong = File.createTempFile("other", ".json").apply { writeText("""{"format":"other"}""") }
        val i = set("transfer", "Загрузить настройки из файла")
        shadowOf(i).receiveResult(shadowOf(i).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wrong)))
        waitUntil { shadowOf(dialog).message?.toString() == "Это не файл переноса настроек Почты ab42" }
        tap(i, "Загрузить настройки из файла")
        shadowOf(i).receiveResult(shadowOf(i).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // Waits until seven items are listed, then press confirms the load.
        waitUntil { items().size == 7 }
        press()
        waitUntil { shadowOf(dialog).message?.startsWith("Загружено: почтовых ящиков: 1") == true }
        val b = AccountStore.accounts.single()
        // The password comes back empty.
        assertEquals("a@example.com" to "", b.email to b.password)
        assertEquals("Спасибо за письмо", TemplateStore.templates.single().text)
        assertEquals("anna@example.com", AddressBook.contacts.single().email)
        assertEquals("https://news.example.com/rss", RssStore.feeds.single().url)
        // The sender folder is found under the new account's id, b.id.
        assertEquals("Work", SenderFolders.all.single { it.accountId == b.id }.folder)
        assertTrue(SmartFolder.title == "Важное" && Prefs.threadsEnabled)
    }
}
