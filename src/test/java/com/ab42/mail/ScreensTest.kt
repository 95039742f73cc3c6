/*
 * Checks, under Robolectric, what each screen presents. Every screen opens in the chosen colours.
 * The first start shows the welcome and then the mailbox prompt. A login failure surfaces as a
 * dialog with the error sound, Ctrl+N opens compose, and the feed-sound choice is stored and
 * announced. Nothing plays, so sounds are observed through the files requested of the sound pool,
 * read by reflection afresh on each use of requested. Each test first sets checkOnStart or
 * welcomeShown to fix what the main screen does when it opens.
 */
package com.ab42.mail

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Colors
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssItem
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.AboutActivity
import com.ab42.mail.ui.AccountEditActivity
import com.ab42.mail.ui.AccountsActivity
import com.ab42.mail.ui.ComposeActivity
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.MessageActivity
import com.ab42.mail.ui.RssActivity
import com.ab42.mail.ui.RssItemActivity
import com.ab42.mail.ui.SearchActivity
import com.ab42.mail.ui.TemplateEditActivity
import com.ab42.mail.ui.TemplatesActivity
import javax.mail.AuthenticationFailedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The screens as a user meets them: colours, first start, dialogs, errors and shortcuts. */
class ScreensTest : AppCase() {
    /** Sound files asked of the sound pool (it plays nothing under Robolectric). */
    @Suppress("UNCHECKED_CAST")
    private val requested get() = Sounds::class.java.getDeclaredField("loaded").apply { isAccessible = true }.get(Sounds) as Map<String, Int>

    @Test
    fun screensOpenInTheChosenColours() {
        // Uses the light scheme with only the text colour overridden, so the loop expects white
        // backgrounds and #D50000 headings on every screen.
        Colors.applyScheme(Colors.LIGHT); Prefs.setColor("text", "#D50000"); Prefs.checkOnStart = false
        // The account and feed give the screens that need an account id, or feed and item extras,
        // something to show.
        val acc = Account(email = "a@example.com").also { AccountStore.accounts.add(it) }
        val feed = RssFeed(url = "https://news.example.com/rss", items = mutableListOf(RssItem("i1", "Новость"))).also { RssStore.feeds += it }
        // Builds an explicit intent that carries string extras.
        fun <T : Activity> i(c: Class<T>, vararg extras: Pair<String, String>) = Intent(app, c).apply { extras.forEach { putExtra(it.first, it.second) } }
        val screens = listOf(i(MainActivity::class.java), i(MessageActivity::class.java, "account" to acc.id),
            i(SearchActivity::class.java, "account" to acc.id), i(RssActivity::class.java),
            i(RssItemActivity::class.java, "feed" to feed.id, "item" to "i1"), i(AccountEditActivity::class.java),
            i(AccountsActivity::class.java), i(TemplatesActivity::class.java), i(TemplateEditActivity::class.java),
            i(AboutActivity::class.java)) + listOf("changelog", "faq", "contacts").map { i(AboutActivity::class.java, "page" to it) }
        for (intent in screens) {
            // Opens the class named in the intent's component and passes the intent, so its extras
            // reach the screen.
            val a = open(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            val content = a.findViewById<View>(android.R.id.content)
            // first throws when a screen has no TextView marked as a heading.
            val title = views(content).first { it is TextView && it.isAccessibilityHeading } as TextView
            // The message names the activity and its title, so a failing screen can be identified.
            // 0xFFFFFFFF.toInt() is -1, which is opaque white in ARGB.
            assertEquals("${a.javaClass.simpleName} ${title.text}", listOf(0xFFFFFFFF.toInt(), 0xFFD50000.toInt()),
                listOf((content.background as ColorDrawable).color, title.currentTextColor))
        }
    }

    @Test
    fun firstStartWelcomesOnceThenOffersAMailbox() {
        Prefs.welcomeShown = false
        Sounds.resetOutput()
        val m = open(MainActivity::class.java)
        assertEquals("Добро пожаловать", shadowOf(dialog).title.toString())
        // The welcome sound is requested asynchronously, hence the wait.
        waitUntil { "start.mp3" in requested }
        press()
        assertEquals("Почтовых ящиков пока нет. Добавить почту сейчас?", shadowOf(dialog).message.toString())
        press()
        // Accepting the prompt starts the account editor.
        assertEquals(AccountEditActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        // Второй запуск: без приветствия, сразу предложение добавить почту
        open(MainActivity::class.java)
        // welcomeShown is now set, so the prompt comes straight away.
        assertEquals("Почтовых ящиков пока нет. Добавить почту сейчас?", shadowOf(dialog).message.toString())
    }

    @Test
    fun menusErrorsAndShortcutsReachTheUser() {
        Prefs.checkOnStart = false
        val a = account("a@example.com"); account("b@example.com")
        // The saved wrong password makes the server refuse the search's login.
        a.password = "неверный"; AccountStore.save()
        // Ошибка фоновой работы: сервер отказывает во входе
        val s = open(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra("account", a.id))
        views(s.window.decorView).filterIsInstance<EditText>().first().setText("Отчёт")
        tap(s, "Найти")
        // runCatching covers the moments before a dialog or message exists. The expected text
        // comes from MailClient.friendly, so it follows that function's wording.
        waitUntil { runCatching { shadowOf(dialog).message.toString() }.getOrNull() == MailClient.friendly(AuthenticationFailedException()) }
        assertTrue("error.mp3" in requested)

        val m = open(MainActivity::class.java)
        // A key-down of N with the left Ctrl key held.
        m.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON))
        assertEquals(ComposeActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)

        val f = RssFeed(url = "https://news.example.com/rss", title = "Новости").also { RssStore.feeds += it }
        val r = open(RssActivity::class.java)
        row(r, "Новости", long = true)
        pick("Звук ленты"); pick("Без звука"); press()
        // The silent choice is stored as a dash and is announced.
        assertTrue(f.sound == "-" && said("Звук выбран"))
    }
}
