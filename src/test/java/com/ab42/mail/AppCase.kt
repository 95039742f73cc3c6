package com.ab42.mail

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.ListView
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.Security
import com.ab42.mail.ui.Row
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.util.Date
import java.util.Properties
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The ground the tests share: the app as Robolectric starts it from the manifest, GreenMail on
 * 127.0.0.1 (IMAP 3143, SMTP 3025, no encryption), and ways to wait for background work, read
 * what the screen shows or says, and tap it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    protected val app: App get() = RuntimeEnvironment.getApplication() as App
    /** A loaded machine may take more than GreenMail's 2 s default to open its ports. */
    protected val greenMail = GreenMail(ServerSetupTest.SMTP_IMAP.map { it.createCopy().apply { serverStartupTimeout = 10000 } }.toTypedArray())

    @Before
    fun screenReaderOn() {
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        Prefs.welcomeShown = true
    }

    @After
    fun stopMail() {
        if (greenMail.isRunning) greenMail.stop()
    }

    /** A mailbox on GreenMail, saved as the app saves it; the first one becomes current. */
    protected fun account(email: String, password: String = "secret"): Account {
        if (!greenMail.isRunning) greenMail.start()
        greenMail.setUser(email, email, password)
        val a = Account(
            email = email, imapHost = "127.0.0.1", imapPort = ServerSetupTest.IMAP.port, imapSecurity = Security.NONE,
            smtpHost = "127.0.0.1", smtpPort = ServerSetupTest.SMTP.port, smtpSecurity = Security.NONE
        )
        a.password = password
        AccountStore.accounts.add(a)
        AccountStore.save()
        if (AccountStore.accounts.size == 1) Prefs.currentAccountId = a.id
        return a
    }

    /** Puts a message straight into [folder] of [to]'s mailbox (the folder is made when missing). */
    protected fun deliver(
        to: String, subject: String, text: String = "Текст: $subject", from: String = "Отправитель <sender@example.com>",
        folder: String = "INBOX", date: Date = Date(), flags: Flags = Flags(), build: (MimeMessage) -> Unit = {}
    ): MimeMessage {
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress(from).let { InternetAddress(it.address, it.personal, "UTF-8") })
        m.setRecipients(Message.RecipientType.TO, to)
        m.setSubject(subject, "UTF-8")
        m.setText(text, "UTF-8")
        m.sentDate = date
        build(m)
        m.saveChanges()
        val user = greenMail.userManager.getUserByEmail(to)
        val host = greenMail.managers.imapHostManager
        val box = if (folder == "INBOX") host.getInbox(user) else host.getFolder(user, folder) ?: host.createMailbox(user, folder)
        box.appendMessage(m, flags, date)
        return m
    }

    /** Subjects of the messages in [folder] of [user]'s mailbox on the server. */
    protected fun serverSubjects(user: String, folder: String = "INBOX"): List<String> {
        val u = greenMail.userManager.getUserByEmail(user)
        val host = greenMail.managers.imapHostManager
        val box = (if (folder == "INBOX") host.getInbox(u) else host.getFolder(u, folder)) ?: return emptyList()
        return box.nonDeletedMessages.map { it.mimeMessage.subject }
    }

    /** Runs the main looper (background work posts back to it) until [cond] holds; fails after [ms]. */
    protected fun waitUntil(ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("не дождались", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    protected fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Everything the app has announced to the screen reader so far. */
    protected val spoken: List<String>
        get() = shadowOf(app.getSystemService(AccessibilityManager::class.java))
            .sentAccessibilityEvents.map { it.text.joinToString(" ") }

    protected fun said(part: String) = spoken.any { part in it }

    protected val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Items of the open dialog's list, as shown. */
    protected fun items(): List<String> = dialog.listView?.adapter?.let { a -> List(a.count) { a.getItem(it).toString() } }.orEmpty()

    /** Taps the dialog item that starts with [label]. */
    protected fun pick(label: String) {
        val i = items().indexOfFirst { it.startsWith(label) }
        assertTrue("нет пункта «$label» в ${items()}", i >= 0)
        dialog.listView.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses a button of the open dialog (positive by default). */
    protected fun press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view of [a] whose text starts with [label]. */
    protected fun tap(a: Activity, label: String) {
        val v = views(a.window.decorView).firstOrNull { it is TextView && it.text.startsWith(label) }
        assertTrue("нет «$label» на экране", v != null)
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The rows of [a]'s main list, as shown. */
    protected fun rows(a: Activity): List<String> {
        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        return List(list.adapter.count) { (list.adapter.getItem(it) as Row).text }
    }

    /** Taps (or holds) the row of [a]'s main list that starts with [label]. */
    protected fun row(a: Activity, label: String, long: Boolean = false) {
        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        val i = rows(a).indexOfFirst { it.startsWith(label) }
        assertTrue("нет строки «$label» в ${rows(a)}", i >= 0)
        if (long) list.onItemLongClickListener.onItemLongClick(list, null, i, i.toLong())
        else list.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
