/*
 * Drives the folder list of `MainActivity` in Robolectric against the mail server of `AppCase`,
 * checking both the spoken row texts and what the server holds. The first test runs one long
 * scenario in order: it adds and deletes folders, swaps two folders' places, turns sync off and
 * on, marks a folder read, and empties the inbox and spam. It then checks that the new folder
 * order survives reloading the accounts. The second test makes only one of two accounts empty its
 * trash on exit and checks that flagged mail stays. Each step leans on the state the previous one
 * left.
 */
package com.ab42.mail

import android.widget.EditText
import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.MainActivity
import javax.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class FoldersTest : AppCase() {
    /**
     * Flags for deliveries that must survive emptying while `protectFlagged` is on.
     */
    private val flagged = Flags(Flags.Flag.FLAGGED)

    /** Текст открытого окна сообщения, null — окна нет. */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { "${shadowOf(it).message}" }

    /**
     * Opens the add-folder dialog from its row, types the name into the dialog's first text field,
     * and confirms.
     */
    private fun newFolder(a: MainActivity, name: String) {
        row(a, "Добавить папку")
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(name)
        press()
    }

    @Test
    fun foldersAreListedOpenedMadeDeletedEmptiedMarkedSwappedAndSynced() {
        // Automatic checking on start is off, so only the steps below touch the server.
        Prefs.checkOnStart = false
        Prefs.protectFlagged = true
        account("anna@local.test")
        deliver("anna@local.test", "Первое")
        deliver("anna@local.test", "Второе", flags = flagged)
        deliver("anna@local.test", "Третье", flags = Flags(Flags.Flag.SEEN))
        deliver("anna@local.test", "Старое", folder = "Trash")
        deliver("anna@local.test", "Реклама", folder = "Junk")
        deliver("anna@local.test", "Отчёт", folder = "Work")
        val a = open(MainActivity::class.java)
        // The three inbox letters appear first; tapping the «Входящие» title then switches to the
        // folder list.
        waitUntil { rows(a).size == 3 }
        tap(a, "Входящие")
        // Inbox shows 2 new because «Третье» was delivered SEEN. Spam and trash come before Work
        // and carry their localized titles, and the add row stays last.
        assertEquals(listOf("Входящие, новых 2, всего 3 письма", "Спам, новых 1, всего 1 письмо",
            "Корзина, новых 1, всего 1 письмо", "Work, новых 1, всего 1 письмо", "Добавить папку"), rows(a))

        // Новая папка; та же ещё раз — ошибка сервера словами MailClient
        newFolder(a, "Projects")
        waitUntil { "Projects, пусто" in rows(a) }
        // Creating a folder that already exists must surface the server's refusal in the wording
        // shown.
        newFolder(a, "Work")
        waitUntil { message() == "Папка «Work» уже есть." }
        dialog.dismiss()
        row(a, "Projects", long = true); pick("Удалить папку"); press()
        waitUntil { rows(a).none { it.startsWith("Projects") } }
        assertTrue(said("Папка Projects удалена"))

        // Work на место «Входящих»
        row(a, "Work", long = true); pick("Выбрать для перемещения"); row(a, "Входящие")
        assertEquals(listOf("Work", "Спам", "Корзина", "Входящие", "Добавить папку"), rows(a).map { it.substringBefore(',') })

        // Синхронизация Work выключена: папка открывается без писем
        row(a, "Work", long = true); pick("Отключить синхронизацию")
        // The row text itself announces that sync is off.
        assertEquals("Work, новых 1, всего 1 письмо, синхронизация отключена", rows(a)[0])
        row(a, "Work")
        // With sync off, the message list stays empty and the view with this id shows the
        // empty-state text.
        waitUntil { rows(a).isEmpty() && "${a.findViewById<TextView>(0xA10005).text}" == "Синхронизация папки отключена. Писем на телефоне нет" }
        // Tapping the folder title returns to the folder list, where sync is turned back on.
        tap(a, "Work"); row(a, "Work", long = true); pick("Включить синхронизацию")
        tap(a, "Work")
        // After sync is re-enabled, the folder's single letter is fetched again and still unread.
        waitUntil { rows(a).singleOrNull()?.let { it.startsWith("Непрочитано") && "Отчёт" in it } == true }

        // Все прочитаны, затем очистка: из «Входящих» — в корзину, помеченное остаётся; спам — навсегда
        tap(a, "Work")
        row(a, "Входящие", long = true); pick("Отметить все прочитанными"); press()
        // Once all are read, the row drops its new count.
        waitUntil { "Входящие, всего 3 письма" in rows(a) }
        row(a, "Входящие", long = true); pick("Очистить папку")
        // Emptying the inbox moves mail to trash, and the prompt warns that flagged letters stay.
        assertTrue(message()!!.endsWith("Письма будут перемещены в корзину. Помеченные письма останутся в папке."))
        press()
        waitUntil { said("Папка Входящие очищена, удалено 2 письма") }
        // Of the three inbox letters, only the flagged «Второе» remains; the other two join
        // «Старое» in trash.
        assertEquals(listOf("Второе"), serverSubjects("anna@local.test"))
        assertEquals(setOf("Старое", "Первое", "Третье"), serverSubjects("anna@local.test", "Trash").toSet())
        row(a, "Спам", long = true); pick("Очистить папку")
        // Emptying spam deletes permanently, so trash still holds 3 letters afterwards.
        assertTrue("безвозвратно" in message()!!)
        press()
        waitUntil { said("Папка Спам очищена, удалено 1 письмо") }
        assertEquals(emptyList<String>(), serverSubjects("anna@local.test", "Junk"))
        assertEquals(3, serverSubjects("anna@local.test", "Trash").size)

        // Порядок папок переживает перезапуск
        AccountStore.init(app)
        val b = open(MainActivity::class.java)
        tap(b, "Work")
        assertEquals(listOf("Work", "Спам", "Корзина", "Входящие"), rows(b).take(4).map { it.substringBefore(',') })
    }

    @Test
    fun trashIsEmptiedOnExitKeepingFlagged() {
        Prefs.checkOnStart = false
        Prefs.protectFlagged = true
        // Only Анна's account gets `emptyTrashOnExit`, and it is saved so the exit path reads it.
        val anna = account("anna@local.test")
        val boris = account("boris@local.test")
        anna.emptyTrashOnExit = true
        AccountStore.save()
        for (s in listOf("Старое 1", "Старое 2")) deliver("anna@local.test", s, folder = "Trash")
        deliver("anna@local.test", "Важное", folder = "Trash", flags = flagged)
        deliver("boris@local.test", "Борис", folder = "Trash")
        // Борис's folder list is fetched as well; his trash must still stay untouched.
        MailClient.folders(boris)
        // The controller is kept so the lifecycle can be driven to destroy by hand after exiting.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        tap(a, "Входящие"); waitUntil { rows(a).any { it.startsWith("Корзина") } }; row(a, "Корзина")
        waitUntil { rows(a).size == 3 }
        tap(a, "Ещё"); pick("Выйти из приложения")
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()  // Robolectric не завершает закрытый экран сам
        // The server and the local cache must both end with only the flagged letter in Анна's
        // trash.
        waitUntil { serverSubjects("anna@local.test", "Trash") == listOf("Важное") }
        waitUntil { MailCache.messages(anna.id, "Trash").map { it.subject } == listOf("Важное") }
        assertEquals(listOf("Борис"), serverSubjects("boris@local.test", "Trash"))
    }
}
