/*
 * Opens messages in `MessageActivity` and checks what the reader sees and what reaches the server
 * and the file system. One test walks through a single letter in order: header, read flag,
 * attachment auto-download under a size limit, open and save, copying, HTML rendering, the browser
 * view, and stepping between letters. The other holds the account busy with `withStore` so a body
 * arrives late, and checks that the screen keeps the letter the user moved on to. Files handed to
 * viewers are read back through their content URI.
 */
package com.ab42.mail

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.ab42.mail.core.Prefs
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.MessageActivity
import java.io.File
import java.util.GregorianCalendar
import javax.activation.DataHandler
import javax.mail.Flags.Flag
import javax.mail.Part
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReadingTest : AppCase() {
    private val me = "me@example.com"

    /**
     * True when any text view contains `s`, not only an exact match.
     */
    private fun shown(a: Activity, s: String) = views(a.window.decorView).any { it is TextView && s in it.text.toString() }

    /**
     * Reads the SEEN flag on the server's copy of the inbox letter, so marking as read is checked
     * end to end.
     */
    private fun seen(subject: String) = greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUserByEmail(me))
        .messages.first { it.mimeMessage.subject == subject }.flags.contains(Flag.SEEN)

    /** The chooser's ACTION_VIEW (or the view itself) started by [a]: its type and the file read through its URI. */
    private fun viewed(a: Activity): Pair<String, ByteArray> {
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        // A chooser wraps the real view intent in EXTRA_INTENT; without a chooser the started
        // intent is the view itself.
        val i = shadowOf(a).nextStartedActivity.let { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The file is shared through the app's own content authority and read back through the
        // content resolver.
        assertEquals("com.ab42.mail.files", i.data!!.authority)
        return i.type!! to app.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes() }
    }

    /** Header and text, read on open, attachments auto-downloaded, opened and saved, copy, HTML, browser, previous/next. */
    @Test
    fun readMessages() {
        Prefs.checkOnStart = false
        // A one-megabyte limit splits the two attachments: «a.txt» is tiny and «big.bin» is 1.6
        // million bytes.
        Prefs.autoDownloadMb = 1
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        account(me)
        fun day(d: Int) = GregorianCalendar(2024, 2, d, 12, 0).time
        deliver(me, "План", "Ссылка: https://example.com/plan", date = day(1))
        deliver(me, "Новости", date = day(2)) {
            // Of the two alternatives only the HTML part is shown. The script and the hidden block
            // are dropped, and the image is replaced by its alt text in brackets.
            it.setContent(MimeMultipart("alternative", MimeBodyPart().apply { setText("простой текст", "UTF-8") },
                MimeBodyPart().apply { setContent("<p>Главное <b>сегодня</b></p><script>alert(1)</script>" +
                    "<div style=\"display:none\">скрыто</div><img src=\"x.png\" alt=\"Логотип\">", "text/html; charset=UTF-8") }))
        }
        // Bytes cycle modulo 251, so a shifted or truncated copy fails the content comparison.
        val big = ByteArray(1_600_000) { (it % 251).toByte() }
        deliver(me, "Документы", date = day(3)) {
            it.setContent(MimeMultipart(MimeBodyPart().apply { setText("Файлы во вложении", "UTF-8") },
                MimeBodyPart().apply { setText("строка 1", "UTF-8"); fileName = "a.txt"; disposition = Part.ATTACHMENT },
                MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(big, "application/octet-stream")); fileName = "big.bin" }))
        }
        val main = open(MainActivity::class.java)
        waitUntil { rows(main).size == 3 }
        row(main, "Непрочитано, Отправитель, Документы")
        val m = open(MessageActivity::class.java, shadowOf(main).nextStartedActivity)
        waitUntil { shown(m, "Файлы во вложении") }
        // Header lines are joined with newlines, and the date uses the day, Russian month name and
        // time.
        assertTrue(shown(m, "От: Отправитель <sender@example.com>\nКому: me@example.com\nТема: Документы\nДата: 3 марта 2024, 12:00"))
        // Only the opened letter is marked read on the server.
        assertTrue(seen("Документы"))
        assertFalse(seen("Новости"))
        assertTrue(shown(m, "Вложения: 2"))
        // до 1 МБ скачивается при показе, больше — нет
        val files = File(app.filesDir, "cache")
        // The small attachment is fetched as soon as the letter is shown; the large one waits for
        // a tap.
        waitUntil { files.walk().any { it.name == "a.txt" } }
        assertFalse(files.walk().any { it.name == "big.bin" })
        tap(m, "Вложение: a.txt")
        assertEquals("text/plain" to "строка 1", viewed(m).let { it.first to String(it.second) })
        // Tapping the large attachment downloads it on demand with a spoken notice, then hands it
        // to a viewer.
        tap(m, "Вложение: big.bin")
        assertTrue(said("Загрузка вложения big.bin"))
        assertTrue(big.contentEquals(viewed(m).second))

        // A long press saves instead: it asks for a document named after the attachment, and the
        // result URI receives its bytes.
        views(m.window.decorView).first { it is TextView && it.text.startsWith("Вложение: a.txt") }.performLongClick()
        val create = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "a.txt", create.action to create.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(app.filesDir, "saved.txt")
        shadowOf(m).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        waitUntil { said("Вложение сохранено") }
        assertEquals("строка 1", out.readText())

        tap(m, "Ещё")
        pick("Копировать текст письма")
        assertEquals("Файлы во вложении", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())

        // The list runs newest first and «Документы» is the newest, so there is nothing before it;
        // «Следующее» goes to older letters.
        tap(m, "Предыдущее")
        assertTrue(said("Это первое письмо"))
        tap(m, "Следующее")
        waitUntil { shown(m, "Главное сегодня") }
        assertTrue(shown(m, "[Логотип]"))
        assertFalse(shown(m, "скрыто") || shown(m, "alert") || shown(m, "простой текст"))
        assertTrue(seen("Новости"))
        tap(m, "Ещё")
        pick("Показать письмо в браузере")
        // The browser receives the HTML as is, tags included.
        assertEquals("text/html", viewed(m).let { assertTrue(String(it.second).contains("<b>сегодня</b>")); it.first })
        tap(m, "Следующее")
        waitUntil { shown(m, "Ссылка: https://example.com/plan") }
        tap(m, "Следующее")
        assertTrue(said("Это последнее письмо"))
    }

    /** A body that arrives after the user went on to the next message does not replace the shown one. */
    @Test
    fun lateBodyKeepsNextMessage() {
        // The test holds the account while the next letter opens, so its body load is queued
        // behind the step to the older letter.
        Prefs.checkOnStart = false
        val a = account(me)
        fun day(d: Int) = GregorianCalendar(2024, 2, d, 12, 0).time
        deliver(me, "Старое", date = day(1))
        deliver(me, "Новое", date = day(2))
        val main = open(MainActivity::class.java)
        waitUntil { rows(main).size == 2 }
        row(main, "Непрочитано, Отправитель, Старое")
        val old = open(MessageActivity::class.java, shadowOf(main).nextStartedActivity)
        waitUntil { shown(old, "Текст: Старое") }
        old.finish()
        row(main, "Непрочитано, Отправитель, Новое")
        val intent = shadowOf(main).nextStartedActivity
        // the account is busy, so the body of «Новое» comes only after the step to «Старое»
        val m = MailClient.withStore(a) { open(MessageActivity::class.java, intent).also { tap(it, "Следующее") } }
        // Once the hold ends, «Новое» is still fetched and marked read.
        waitUntil { seen("Новое") }
        // The pause gives the late body time to arrive, so an unwanted overwrite would already be
        // visible.
        Thread.sleep(300)
        waitUntil { shown(m, "Текст: Старое") }
        assertFalse(shown(m, "Текст: Новое"))
    }
}
