/*
 * Runs the smart folder end to end over two GreenMail mailboxes. It seeds messages with chosen
 * senders, ages, flags, folders and one attachment, then opens the main screen and changes the
 * smart folder's filters through its menu, checking after each step which subjects the list shows.
 * It then steps between messages on the message screen, acts on selections that span both
 * mailboxes and checks the server folders. Last, it renames, moves and hides the smart folder. The
 * local helpers share the activity and its status view, and they idle the main looper through the
 * base class's tap, pick and waitUntil.
 */
package com.ab42.mail

import android.widget.EditText
import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.MessageActivity
import java.util.Date
import javax.mail.Flags
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmartFolderTest : AppCase() {
    @Test
    fun smartFolderGathersFiltersAndActsOnTwoMailboxes() {
        // Set before MainActivity opens, so the setting is already in place when the screen
        // starts.
        Prefs.checkOnStart = false
        account("me@example.com"); account("you@example.com")
        // Junk and Trash are made in both mailboxes up front because the later spam and delete
        // steps read these folders on the server for each mailbox.
        for (u in listOf("me@example.com", "you@example.com")) listOf("Junk", "Trash").forEach {
            greenMail.managers.imapHostManager.createMailbox(greenMail.userManager.getUserByEmail(u), it)
        }
        // Captured once, so every message date is an exact number of minutes before the same
        // instant.
        val now = System.currentTimeMillis()
        fun put(to: String, subject: String, name: String, min: Int, folder: String = "INBOX", flags: Flags = Flags(),
                build: (javax.mail.internet.MimeMessage) -> Unit = {}) = deliver(to, subject, "Текст: $subject",
            InternetAddress("${name.lowercase()}@example.com", name, "UTF-8").toString(), folder, Date(now - min * 60_000L), flags, build)
        put("me@example.com", "Первое", "Ann", 50); put("me@example.com", "Прочитанное", "Bob", 40, flags = Flags(Flags.Flag.SEEN))
        // Старое is 10*24*60 = 14400 minutes (ten days) old, so the one-week limit drops it.
        // Реклама sits in Junk, so it shows only once the spam folder is included.
        put("me@example.com", "Старое", "Ann", 10 * 24 * 60); put("me@example.com", "Реклама", "Spam", 30, "Junk")
        // The multipart content replaces the plain text with a text part plus an a.txt attachment.
        // This is the only message that passes the attachments filter.
        put("you@example.com", "Второе", "Carl", 20) { m ->
            m.setContent(MimeMultipart(MimeBodyPart().apply { setText("Текст: Второе", "UTF-8") },
                MimeBodyPart().apply { setText("файл"); fileName = "a.txt" }))
        }
        // Seen, so the default view hides it. Flagged, so the later deletion under protectFlagged
        // is refused.
        put("you@example.com", "Важное", "Dina", 10, flags = Flags(Flags.Flag.SEEN).apply { add(Flags.Flag.FLAGGED) })
        // Only Ann's address is in the book, under another name, so the sender filter keeps just
        // Ann's messages.
        AddressBook.add("Анна", "ann@example.com")

        val a = open(MainActivity::class.java)
        val all = listOf("Первое", "Прочитанное", "Старое", "Реклама", "Второе", "Важное")
        // Each row maps to the first subject it contains, which lets rows with their status and
        // sender text be compared as a set.
        fun shown() = rows(a).map { r -> all.first { it in r } }.toSet()
        // Пункт меню умной папки, затем выбор в его диалоге; [done] — подтвердить флажки
        fun menu(item: String, pickIt: String? = null, done: Boolean = false) {
            // The menu opens from the view whose text starts with SmartFolder.title. With done
            // set, the choice is confirmed with the positive button, as the folder and mailbox
            // lists are checkboxes.
            tap(a, SmartFolder.title); pick(item); pickIt?.let { pick(it) }; if (done) press()
        }
        val status = a.findViewById<TextView>(0xA10005)
        // Ждём и конца обновления с сервера, чтобы оно не легло поверх следующего шага
        fun expect(vararg subjects: String) = waitUntil { shown() == subjects.toSet() && !status.text.startsWith("Обновление") }

        tap(a, "Почта:"); pick("Умная папка")
        // The default view shows the unread messages from both inboxes, of any age. Прочитанное
        // and Важное are seen, and Реклама is in Junk.
        expect("Первое", "Старое", "Второе")
        // A row gives read state, sender and subject first, then ends with an attachment note and
        // the mailbox it came from.
        assertTrue(rows(a).any { it.startsWith("Непрочитано, Carl, Второе") && it.endsWith("есть вложения, ящик you@example.com") })
        // Вид, срок, папки, ящики
        menu("Какие письма", "Все письма"); expect("Первое", "Прочитанное", "Старое", "Второе", "Важное")
        menu("Срок", "За неделю"); expect("Первое", "Прочитанное", "Второе", "Важное")
        // Adding the spam folder brings in Реклама. A row from a folder other than the inbox also
        // names that folder.
        menu("Из каких папок", "Спам", true); expect("Первое", "Прочитанное", "Реклама", "Второе", "Важное")
        assertTrue(rows(a).any { it.startsWith("Непрочитано, Spam, Реклама") && it.endsWith("ящик me@example.com, папка Спам") })
        // Picking a mailbox toggles it. The first pick removes you's Второе and Важное, and the
        // same pick again restores them.
        menu("Из каких ящиков", "you@example.com", true); expect("Первое", "Прочитанное", "Реклама")
        menu("Из каких ящиков", "you@example.com", true); expect("Первое", "Прочитанное", "Реклама", "Второе", "Важное")
        // Только с вложениями, только из адресной книги
        menu("Только письма с вложениями"); expect("Второе")
        // Combined with the attachments filter, nothing is left: Второе is the only message with
        // an attachment, and its sender Carl is not in the book.
        menu("Только от отправителей из адресной книги"); expect()
        assertEquals("Подходящих писем нет", status.text)
        // Dropping the attachment filter while keeping the sender filter leaves Ann's Первое. Her
        // Старое is still outside the week.
        menu("Показывать письма без вложений"); expect("Первое")
        menu("Письма от всех отправителей"); expect("Первое", "Прочитанное", "Реклама", "Второе", "Важное")

        // Письмо из умной папки: листание идёт через ящики в порядке списка
        row(a, "Непрочитано, Carl, Второе")
        // The message screen is built from the intent the row tap started.
        val m = open(MessageActivity::class.java, shadowOf(a).nextStartedActivity)
        fun body(s: String) = waitUntil { views(m.window.decorView).any { it is TextView && it.text.toString() == "Текст: $s" } }
        // The expected order Важное, Второе, Реклама follows their ages of 10, 20 and 30 minutes.
        // So Next from Второе crosses into me's Junk, and Previous twice from Второе reaches the
        // start.
        body("Второе"); tap(m, "Следующее"); assertTrue(said("Spam, Реклама")); body("Реклама")
        tap(m, "Предыдущее"); body("Второе"); tap(m, "Предыдущее"); assertTrue(said("Dina, Важное")); body("Важное")
        tap(m, "Предыдущее"); assertTrue(said("Это первое письмо"))
        m.finish()

        // Действия с выделенным: прочитать, пометить, в спам, удалить — в обоих ящиках
        fun selected(action: String, vararg subjects: String) {
            // Holding the first row and choosing Выделить starts selection. Plain taps then add
            // each further row, and the actions entry shows the count.
            row(a, rows(a).first { subjects[0] in it }, true); pick("Выделить")
            subjects.drop(1).forEach { s -> row(a, rows(a).first { s in it }) }
            tap(a, "Действия (${subjects.size})"); pick(action)
        }
        selected("Отметить прочитанными", "Первое", "Реклама")
        waitUntil { said("Отмечено прочитанными: 2") }
        selected("Пометить", "Первое", "Второе")
        waitUntil { said("Помечено: 2") }
        // Three rows are flagged: Важное was flagged at delivery, and Первое and Второе were
        // flagged just now.
        assertEquals(3, rows(a).count { "помечено" in it })
        selected("В спам", "Прочитанное", "Второе")
        waitUntil { said("Перемещено в спам") }
        // Each message moves to its own mailbox's Junk. Me's Junk already held Реклама.
        assertEquals(listOf("Второе"), serverSubjects("you@example.com", "Junk"))
        assertEquals(setOf("Реклама", "Прочитанное"), serverSubjects("me@example.com", "Junk").toSet())
        // Only the cached folder list loses its JUNK entry. The server still has Junk, so the
        // refusal comes from the cache.
        val you = AccountStore.accounts[1].id   // ящик без «Спама»: ничего не перемещается
        MailCache.saveFolders(you, MailCache.folders(you).filter { it.kind != FolderKind.JUNK })
        selected("В спам", "Важное")
        waitUntil { shadowOf(dialog).message == "В этом ящике нет папки «Спам»." }; press()
        // The count stays at one, from the earlier move, so the refused move announced nothing.
        assertEquals(1, spoken.count { it == "Перемещено в спам" })
        Prefs.protectFlagged = true
        // Both Первое (flagged above) and Важное are flagged, so with protection on the deletion
        // is refused with a dialog.
        selected("Удалить", "Первое", "Важное")
        assertEquals("Для удаления снимите метку с сообщения", shadowOf(dialog).message); press()
        Prefs.protectFlagged = false
        // The selection outlives the refusal, since the actions entry still counts 2. Deleting
        // asks for confirmation, hence the press.
        tap(a, "Действия (2)"); pick("Удалить"); press()
        waitUntil { said("Удалено: 2 письма") }
        // Each deleted message lands in the Trash of its own mailbox.
        assertEquals(listOf("Первое"), serverSubjects("me@example.com", "Trash"))
        assertEquals(listOf("Важное"), serverSubjects("you@example.com", "Trash"))

        // Переименовать, передвинуть, скрыть
        menu("Переименовать")
        // The rename dialog holds the name in its first EditText.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Общая"); press()
        assertTrue(said("Умная папка переименована: Общая"))
        menu("Переместить выше"); assertTrue(said("Умная папка уже первая в списке почты"))
        menu("Переместить ниже")
        // After one step down, the smart folder sits below me's entry. The current entry carries
        // ", выбрана".
        tap(a, "Почта:"); assertEquals(listOf("me@example.com", "Общая, выбрана", "you@example.com", "Добавить новую почту"), items())
        press(android.app.AlertDialog.BUTTON_NEGATIVE)
        menu("Скрыть умную папку")
        assertFalse(SmartFolder.enabled)
        tap(a, "Почта:"); assertEquals(listOf("me@example.com, выбрана", "you@example.com", "Добавить новую почту"), items())
    }
}
