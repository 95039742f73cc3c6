/*
 * Sends, replies, replies to all, forwards and saves drafts through ComposeActivity against
 * GreenMail, then reads the results straight from the server mailboxes. mailbox must run first: it
 * sets me, creates Sent and Drafts, and waits until MailCache holds the folders and inbox messages
 * that compose looks up uids in. In these tests mode 1 is a reply, 2 a reply to all, 3 a forward
 * and 4 a draft from Drafts. fields depends on the order of the EditTexts in the view tree.
 */
package com.ab42.mail

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.widget.EditText
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.ComposeActivity
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.work.FilesProvider
import java.io.File
import javax.activation.DataHandler
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.util.ByteArrayDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Составление письма (задача 7): новое с вложениями, ответ, ответ всем, пересылка, черновик. */
class ComposeTest : AppCase() {
    private lateinit var me: Account

    /**
     * Ящик с подписью и папками Sent и Drafts, письма [put] во «Входящих»; папки и список писем
     * попадают в кэш, когда главный экран их обновит (ждём, пока список писем ляжет в кэш).
     */
    private fun mailbox(put: () -> Unit = { deliver(me.email, "Привет") }) {
        me = account("me@example.com").apply { signature = "Иван Петров" }
        AccountStore.save()
        val u = greenMail.userManager.getUserByEmail(me.email)
        listOf("Sent", "Drafts").forEach { greenMail.managers.imapHostManager.createMailbox(u, it) }
        put()
        Prefs.checkOnStart = false
        open(MainActivity::class.java)
        // Three folders means INBOX, Sent and Drafts; the message count must match the server
        // before any compose call.
        waitUntil { MailCache.folders(me.id).size == 3 && MailCache.messages(me.id, "INBOX").size == serverSubjects(me.email).size }
    }

    /** Окно с extras, как его открывают MessageOps.reply/forward и список черновиков. */
    private fun compose(mode: Int, subject: String, folder: String = "INBOX", quote: Int = 0): ComposeActivity {
        // A draft is saved during the test, after the cache was filled, so its uid is read from
        // the server with MailClient instead.
        val uid = if (mode == 4) MailClient.messages(me, folder, 10).messages.first { it.subject == subject }.uid
        else MailCache.messages(me.id, folder).first { it.subject == subject }.uid
        val a = open(ComposeActivity::class.java, Intent(app, ComposeActivity::class.java).putExtra("account", me.id)
            .putExtra("mode", mode).putExtra("folder", folder).putExtra("uid", uid).putExtra("quote", quote))
        waitUntil { said("Письмо загружено") }
        return a
    }

    private fun newMessage() = open(ComposeActivity::class.java, Intent(app, ComposeActivity::class.java).putExtra("account", me.id))

    /** Кому, Копия, Скрытая копия, Тема, Текст. */
    private fun fields(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>()
    private fun texts(a: Activity) = fields(a).map { it.text.toString() }

    private fun send(a: Activity) {
        tap(a, "Отправить")
        // Sending counts as done once the window finishes itself.
        waitUntil { a.isFinishing }
    }

    /** Письмо с темой [subject] во «Входящих» [user] на сервере. */
    private fun got(user: String, subject: String): MimeMessage =
        greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUserByEmail(user))
            .messages.map { it.mimeMessage }.first { it.subject == subject }

    private fun parts(m: MimeMessage) = (m.content as Multipart).let { mp -> List(mp.count) { mp.getBodyPart(it) } }
    /**
     * Decodes an encoded file name and joins it to the part's text, e.g. "итоги.csv:1;2".
     */
    private fun file(p: Part) = MimeUtility.decodeText(p.fileName) + ":" + p.inputStream.readBytes().decodeToString()

    @Test
    fun newMessageWithAttachmentsGoesToAllAndToSent() {
        mailbox()
        val a = newMessage()
        // Пустое «Кому» — отказ с подсказкой, окно остаётся открытым
        tap(a, "Отправить")
        assertEquals("Не указан получатель. Введите адрес в поле «Кому»", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        val (to, _, _, subject, body) = fields(a)
        // A new body holds only the signature block after two blank lines; text inserted at 0 goes
        // above it.
        assertEquals("\n\n-- \nИван Петров", body.text.toString())
        to.setText("anna@example.com, Борис <boris@example.com>")
        subject.setText("Отчёт")
        body.text.insert(0, "Отчёт во вложении.")
        val uris = listOf("plan.txt" to "план", "итоги.csv" to "1;2")
            .map { (n, t) -> FilesProvider.uriFor(app, File(app.filesDir, n).apply { writeText(t) }) }
        tap(a, "Вложить")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Both files come back through ClipData, as a multiple choice does: the first uri starts
        // the clip and the second is added as an item.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } })
        assertTrue(said("Файлов вложено: 2"))
        send(a)
        for (u in listOf("anna@example.com", "boris@example.com")) {
            val m = got(u, "Отчёт")
            // The display name from the To field survives delivery on the second recipient.
            assertEquals("Борис", (m.getRecipients(Message.RecipientType.TO)[1] as InternetAddress).personal)
            val p = parts(m)
            // Part 0 is the text with the signature; the attachments follow in the order they were
            // picked.
            assertEquals("Отчёт во вложении.\n\n-- \nИван Петров", p[0].content)
            assertEquals(listOf("plan.txt:план", "итоги.csv:1;2"), p.drop(1).map(::file))
        }
        assertEquals(listOf("Отчёт"), serverSubjects(me.email, "Sent"))
    }

    @Test
    fun replyQuotesThreadsAndMarksAnswered() {
        lateinit var orig: MimeMessage
        mailbox {
            deliver(me.email, "План")
            orig = deliver(me.email, "Встреча", "Завтра в десять?\nВ зале.", "Анна <anna@example.com>") {
                // Reply-To is set, so the reply must go to anna.work and not to the From address.
                it.replyTo = arrayOf(InternetAddress("anna.work@example.com"))
            }
        }
        // Quote mode 1 puts the whole original text under a "… пишет:" line, with each line
        // prefixed by "> ".
        val a = compose(1, "Встреча", quote = 1)
        val (to, _, _, subject, body) = fields(a)
        assertEquals(listOf("anna.work@example.com", "Re: Встреча"), listOf(to.text.toString(), subject.text.toString()))
        body.text.insert(0, "Приду.")
        send(a)
        val m = got("anna.work@example.com", "Re: Встреча")
        // Threading: In-Reply-To carries the original's Message-ID.
        assertEquals(orig.messageID, m.getHeader("In-Reply-To")[0])
        assertTrue(m.content as String, "Анна <anna@example.com> пишет:\n> Завтра в десять?\n> В зале." in (m.content as String))
        assertTrue((m.content as String).startsWith("Приду."))
        // «Отвечено» — только у исходного письма, на сервере и в кэше
        val inbox = greenMail.managers.imapHostManager.getInbox(greenMail.userManager.getUserByEmail(me.email))
        // Flags in delivery order: "План" stays unanswered, "Встреча" is marked.
        assertEquals(listOf(false, true), inbox.messages.map { it.flags.contains(Flags.Flag.ANSWERED) })
        assertEquals(mapOf("План" to false, "Встреча" to true), MailCache.messages(me.id, "INBOX").associate { it.subject to it.answered })
    }

    @Test
    fun replyAllReachesOthersButNotSelf() {
        mailbox {
            deliver(me.email, "Re: Итоги", "Раз.\n\nДва.", "Анна <anna@example.com>") {
                // The To list includes this box in upper case, and the reply to all must still
                // leave it out.
                it.setRecipients(Message.RecipientType.TO, "Я <ME@example.com>, Борис <boris@example.com>")
                it.setRecipients(Message.RecipientType.CC, "vera@example.com")
            }
        }
        // Quote mode 2 offers the paragraphs as a list, and the chosen one is confirmed with the
        // positive button.
        val a = compose(2, "Re: Итоги", quote = 2)
        // Цитата — только выбранный абзац
        pick("Два.")
        press()
        val (_, _, _, _, body) = fields(a)
        // To gets the sender, Cc gets the other recipients minus this box, and Bcc stays empty.
        assertEquals(listOf("Анна <anna@example.com>", "Борис <boris@example.com>, vera@example.com", "", "Re: Итоги"), texts(a).take(4))
        assertTrue(body.text.toString(), "> Два." in body.text && "> Раз." !in body.text)
        send(a)
        for (u in listOf("anna@example.com", "boris@example.com", "vera@example.com")) assertEquals(listOf("Re: Итоги"), serverSubjects(u))
        // This box's inbox holds only the original, because the reply was not sent to itself.
        assertEquals(listOf("Re: Итоги"), serverSubjects(me.email))
    }

    @Test
    fun forwardCarriesOriginalAttachment() {
        val pdf = "%PDF смета".toByteArray()
        mailbox {
            deliver(me.email, "Другое")
            deliver(me.email, "Смета") { m ->
                m.setContent(MimeMultipart(MimeBodyPart().apply { setText("Смета во вложении.", "UTF-8") },
                    MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(pdf, "application/pdf")); fileName = "smeta.pdf" }))
            }
        }
        val a = compose(3, "Смета")
        // The forwarded attachment is listed on the screen before sending.
        assertTrue("нет вложения на экране", views(a.window.decorView).any { (it as? android.widget.TextView)?.text == "Вложение: smeta.pdf" })
        val (to, _, _, subject, _) = fields(a)
        assertEquals("Fwd: Смета", subject.text.toString())
        to.setText("boris@example.com")
        send(a)
        val p = parts(got("boris@example.com", "Fwd: Смета"))
        val text = p[0].content as String
        // The forward's text carries a header with the original subject, followed by the original
        // text.
        assertTrue(text, "Пересылаемое письмо" in text && "Тема: Смета" in text && "Смета во вложении." in text)
        assertEquals(listOf("smeta.pdf:%PDF смета"), p.drop(1).map(::file))
    }

    @Test
    fun draftReopensWithItsFieldsAndLeavesDraftsWhenSent() {
        mailbox()
        val a = newMessage()
        val (to, cc, _, subject, body) = fields(a)
        to.setText("anna@example.com")
        cc.setText("boris@example.com")
        subject.setText("Повестка")
        body.text.insert(0, "Пункты ниже.")
        tap(a, "Черновик")
        waitUntil { a.isFinishing }
        // Saving a draft closes the window and leaves one message in Drafts.
        assertEquals(listOf("Повестка"), serverSubjects(me.email, "Drafts"))
        val d = compose(4, "Повестка", "Drafts")
        // The reopened draft restores every field; the body already contains the signature and
        // gets no second one.
        assertEquals(listOf("anna@example.com", "boris@example.com", "", "Повестка", "Пункты ниже.\n\n-- \nИван Петров"), texts(d))
        send(d)
        // Sending a draft removes it from Drafts.
        assertEquals(emptyList<String>(), serverSubjects(me.email, "Drafts"))
        assertEquals(listOf("Повестка"), serverSubjects("anna@example.com"))
        assertEquals(listOf("Повестка"), serverSubjects("boris@example.com"))
    }
}
