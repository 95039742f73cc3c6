/*
 * Walks through message actions in one long ordered scenario, first in the list of `MainActivity`
 * and then in `MessageActivity`. Messages are delivered straight into GreenMail, and their flags
 * are read back from the server store, so each action is checked on the server as well as on
 * screen. Later steps depend on earlier ones. The sender rule made when Анна's thread moves to
 * Work is undone at the end by moving one of her letters back, and Борис's flagged letter, moved
 * to Work, is the one opened for the address book dialog.
 */
package com.ab42.mail

import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.MessageActivity
import java.util.Date
import javax.mail.Flags
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessageActionsTest : AppCase() {
    private val me = "me@example.com"

    /**
     * Reads flags from GreenMail's own mailbox rather than through the app; INBOX has to go
     * through `getInbox`, and other folders are found by name.
     */
    private fun flags(folder: String, subject: String): Flags {
        val u = greenMail.userManager.getUserByEmail(me)
        val host = greenMail.managers.imapHostManager
        val box = if (folder == "INBOX") host.getInbox(u) else host.getFolder(u, folder)
        return box.nonDeletedMessages.first { it.mimeMessage.subject == subject }.flags
    }

    @Test
    fun singleThreadAndSelectionActions() {
        // Threads are grouped by subject, sender folder rules are remembered, and flagged mail is
        // protected from deletion.
        Prefs.checkOnStart = false; Prefs.rememberSenderFolder = true; Prefs.protectFlagged = true
        Prefs.threadsEnabled = true; Prefs.threadsBySender = false
        val acc = account(me)
        val u = greenMail.userManager.getUserByEmail(me)
        listOf("Work", "Trash").forEach { greenMail.managers.imapHostManager.createMailbox(u, it) }
        // Dates start an hour back and each `put` adds a minute, so delivery order is also date
        // order.
        var t = System.currentTimeMillis() - 3_600_000
        // Имя отправителя — закодированным словом, как в настоящей почте (сырые 8 бит GreenMail портит при MOVE)
        fun put(subject: String, name: String, box: String, folder: String = "INBOX", text: String = "Текст",
                flags: Flags = Flags(), build: (MimeMessage) -> Unit = {}) = deliver(me, subject, text,
            InternetAddress("$box@example.com", name, "UTF-8").toString(), folder, Date(t.also { t += 60_000 }), flags, build)
        // The two «Отчёт» subjects form one thread; «Обед» is a separate letter from the same
        // sender.
        put("Отчёт", "Анна", "ann"); put("Re: Отчёт", "Анна", "ann"); put("Обед", "Анна", "ann")
        // The body holds a foreign address and the account's own one, and Reply-To adds a third;
        // all three matter in the address book dialog at the end.
        put("Счёт", "Борис", "bob", text = "Пишите также carl@example.org и мне: me@example.com") {
            it.replyTo = arrayOf(InternetAddress("pay@example.com", "Бухгалтерия", "UTF-8"))
        }
        put("Привет", "Карл", "carl"); put("Важное", "Дина", "dina", flags = Flags(Flags.Flag.FLAGGED))
        put("Скидки", "Борис", "bob", "Junk")

        val a = open(MainActivity::class.java)
        // Five rows: the «Отчёт» thread, «Обед», «Счёт», «Привет» and «Важное»; «Скидки» sits in
        // Junk.
        waitUntil { rows(a).size == 5 }

        // Одно письмо: прочитано, помечено; удалить помеченное защита не даёт
        row(a, "Непрочитано, Борис", true); pick("Отметить прочитанным")
        waitUntil { rows(a).any { it.startsWith("Борис, Счёт") } }
        assertTrue(flags("INBOX", "Счёт").contains(Flags.Flag.SEEN))
        row(a, "Борис", true); pick("Пометить")
        waitUntil { rows(a).any { it.startsWith("помечено, Борис") } }
        assertTrue(flags("INBOX", "Счёт").contains(Flags.Flag.FLAGGED))
        row(a, "помечено, Борис", true); pick("Удалить")
        // With `protectFlagged` on, deleting a flagged letter is refused with this message instead
        // of a confirmation.
        assertEquals("Для удаления снимите метку с сообщения", shadowOf(dialog).message)

        // Цепочка в папку: другие письма Анны идут следом, правило запоминается
        row(a, "Цепочка: Re: Отчёт", true); pick("Переместить цепочку в папку"); pick("Work")
        // The thread holds two letters, but three move: the remembered rule for Анна brings «Обед»
        // along.
        waitUntil { said("Перемещено писем: 3 в папку Work") }
        assertEquals(3, serverSubjects(me, "Work").size)
        // The rule lookup ignores case and surrounding spaces in the address.
        assertEquals("Work", SenderFolders.find(acc.id, "ANN@example.com ")!!.folder)
        // Moving Борис's letter to Work also sets a rule for Борис, which the spam menu offers to
        // drop further on.
        row(a, "помечено, Борис", true); pick("Переместить в папку"); pick("Work")
        waitUntil { said("Перемещено одно письмо в папку Work") }

        // Выделение: в спам
        row(a, "Непрочитано, Карл", true); pick("Выделить")
        row(a, "Непрочитано, помечено, Дина")
        tap(a, "Действия (2)"); pick("В спам")
        waitUntil { said("Перемещено в спам") }
        // Junk now holds «Скидки» plus the two selected letters.
        assertEquals(3, serverSubjects(me, "Junk").size)

        // Спам: правило Бориса забыть, «не спам», удалить в корзину
        tap(a, "Входящие"); row(a, "Спам")
        waitUntil { rows(a).size == 3 }
        row(a, "Непрочитано, Борис, Скидки", true)
        pick("Не перемещать письма отправителя в папку Work")
        assertNull(SenderFolders.find(acc.id, "bob@example.com"))
        // Only Карл's letter leaves spam, so the inbox ends up with just «Привет».
        row(a, "Непрочитано, Карл", true); pick("Не спам")
        waitUntil { said("Перемещено во входящие") }
        assertEquals(listOf("Привет"), serverSubjects(me))
        row(a, "Непрочитано, Борис, Скидки", true); pick("Удалить")
        // From spam, deleting asks a plain question and moves the letter to trash.
        assertEquals("Удалить письмо «Скидки»?", shadowOf(dialog).message); press()
        waitUntil { said("Перемещено в корзину") }
        assertEquals(listOf("Скидки"), serverSubjects(me, "Trash"))

        // Из корзины — безвозвратно
        tap(a, "Спам"); row(a, "Корзина")
        waitUntil { rows(a).size == 1 }
        row(a, "Непрочитано, Борис, Скидки", true); pick("Удалить")
        // From trash the same action deletes for good, and the prompt says so.
        assertEquals("Удалить письмо «Скидки» безвозвратно?", shadowOf(dialog).message); press()
        waitUntil { said("Удалено") }
        assertEquals(emptyList<String>(), serverSubjects(me, "Trash"))

        // Обратно во входящие: правило забыто, все письма Анны вернулись
        tap(a, "Корзина"); row(a, "Work")
        waitUntil { rows(a).size == 3 }
        // Moving one of Анна's letters back to the inbox drops her rule and returns all her
        // letters from Work, leaving only «Счёт» there.
        row(a, "Непрочитано, Анна, Обед", true); pick("Переместить в папку"); pick("Входящие")
        waitUntil { said("Письма от ann@example.com больше не будут перемещаться автоматически") }
        assertEquals(listOf("Счёт"), serverSubjects(me, "Work"))
        assertNull(SenderFolders.find(acc.id, "ann@example.com"))

        // Адресная книга из окна письма: отправитель, Reply-To, адрес из текста, свой — нет
        row(a, "помечено, Борис")
        // Tapping the row starts `MessageActivity`, which is opened with that intent.
        val m = open(MessageActivity::class.java, shadowOf(a).nextStartedActivity)
        waitUntil { views(m.window.decorView).any { it is android.widget.TextView && "carl@example.org" in it.text } }
        tap(m, "Ещё"); pick("Добавить отправителя в адресную книгу")
        // Offered addresses: sender, Reply-To, and one found in the text; the account's own
        // address from the text is left out.
        assertEquals(listOf("Борис, bob@example.com — отправитель", "Бухгалтерия, pay@example.com — адрес для ответа",
            "carl@example.org — найден в тексте письма"), items())
        pick("Бухгалтерия"); press()
        tap(m, "Ещё"); pick("Добавить отправителя в адресную книгу"); pick("Борис"); press()
        assertTrue(AddressBook.contains("pay@example.com") && AddressBook.contains("bob@example.com"))
        // Once added, the sender can be removed again from the same menu.
        tap(m, "Ещё"); pick("Удалить отправителя из адресной книги")
        assertTrue(!AddressBook.contains("bob@example.com") && said("Отправитель удалён из адресной книги"))
    }
}
