/*
 * Checks the mail chooser on the main screen with two GreenMail accounts. Picking an entry makes
 * that mailbox current. Holding an entry opens actions for that mailbox: swap its place, compose
 * from it, edit it, stop checking it, mute its notifications. Ctrl with the arrow keys steps
 * through the mailboxes and through the current mailbox's folders. Finally the store is reloaded,
 * showing that the new order and the two flags were saved.
 */
package com.ab42.mail

import android.view.KeyEvent
import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Prefs
import com.ab42.mail.ui.AccountEditActivity
import com.ab42.mail.ui.ComposeActivity
import com.ab42.mail.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SwitchingTest : AppCase() {
    /** Holds the chooser entry that starts with [label]. */
    private fun hold(label: String) {
        // Calls the list's long-click listener directly for the first entry that starts with the
        // label.
        val i = items().indexOfFirst { it.startsWith(label) }
        dialog.listView.onItemLongClickListener.onItemLongClick(dialog.listView, null, i, i.toLong())
        // The condition holds at once, so this only idles the main looper a single time.
        waitUntil { true }
    }

    @Test
    fun chooserSwapsBoxesRunsEntryActionsAndKeysStepThroughBoxesAndFolders() {
        val a = account("anna@example.com"); val b = account("boris@example.com")
        // Delivering to Work creates that folder, giving anna a second folder for the Ctrl+Down
        // steps.
        deliver(a.email, "Входящее"); deliver(a.email, "В работе", folder = "Work")
        Prefs.checkOnStart = false
        val main = open(MainActivity::class.java)
        val status = main.findViewById<TextView>(0xA10005)
        // Waits until the status text no longer ends with "…", so loading has finished before the
        // first tap.
        waitUntil { !status.text.endsWith("…") }
        tap(main, "Почта: anna")
        // The smart folder is listed first even though it is not selected, and the current mailbox
        // is marked ", выбрана".
        assertEquals(listOf("Умная папка", "anna@example.com, выбрана", "boris@example.com", "Добавить новую почту"), items())
        pick("boris")
        assertTrue(said("Выбрана почта boris@example.com"))
        assertEquals(b.id, Prefs.currentAccountId)

        // поменять местами: выбрать для перемещения, затем коснуться другого ящика
        tap(main, "Почта: boris"); hold("boris"); pick("Выбрать для перемещения"); pick("anna")
        assertTrue(said("boris@example.com и anna@example.com поменялись местами"))
        // The store order itself is swapped, not just the chooser entries.
        assertEquals(listOf(b.id, a.id), AccountStore.accounts.map { it.id })

        tap(main, "Почта: boris"); hold("anna"); pick("Написать письмо с этого ящика")
        val compose = open(ComposeActivity::class.java, shadowOf(main).nextStartedActivity)
        assertTrue(views(compose.window.decorView).any { (it as? TextView)?.text?.toString() == "Отправитель: anna@example.com" })
        tap(main, "Почта: boris"); hold("anna"); pick("Настроить ящик")
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(AccountEditActivity::class.java.name, edit.component!!.className)
        // The edit screen gets the chosen account's id in the "id" extra.
        assertEquals(a.id, edit.getStringExtra("id"))
        tap(main, "Почта: boris"); hold("anna"); pick("Не проверять этот ящик")
        tap(main, "Почта: boris"); hold("anna"); pick("Отключить уведомления ящика")
        assertTrue(said("Проверка ящика выключена") && said("Уведомления ящика отключены"))

        // Ctrl+стрелки: ящики по порядку выбора (умная, boris, anna), папки ящика
        val ctrl = { key: Int ->
            assertTrue(main.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)))
            waitUntil { !status.text.endsWith("…") }
        }
        // Each key must be handled, since dispatchKeyEvent has to return true. The order is now
        // smart folder, boris, anna, so Right from the current boris reaches anna, and a second
        // Right finds no more.
        ctrl(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(said("Выбрана почта anna@example.com"))
        ctrl(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(said("Это последний ящик"))
        // Down moves from INBOX to anna's Work, a second Down reports the end, and Up returns to
        // INBOX.
        ctrl(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Work", Prefs.currentFolder(a.id))
        ctrl(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(said("Это последняя папка"))
        ctrl(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("INBOX", Prefs.currentFolder(a.id))
        // Two steps Left go from anna through boris to the smart folder.
        ctrl(KeyEvent.KEYCODE_DPAD_LEFT); ctrl(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(said("Выбрана Умная папка"))

        // порядок и флаги ящиков сохранены в accounts.json
        AccountStore.init(app)
        assertEquals(listOf("boris@example.com true true", "anna@example.com false false"),
            AccountStore.accounts.map { "${it.email} ${it.enabled} ${it.notify}" })
    }
}
