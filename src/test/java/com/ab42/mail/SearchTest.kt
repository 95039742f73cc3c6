/*
 * Exercises server-side search, reached from the main menu, on five messages delivered on
 * consecutive March days: four to the inbox and one to Архив. The local find helper types a query,
 * presses search and waits for the spoken count. After that it checks the result rows, the message
 * a row opens, and the folder passed on for a result from another folder.
 */
package com.ab42.mail

import android.Manifest
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.ab42.mail.core.Prefs
import com.ab42.mail.ui.MainActivity
import com.ab42.mail.ui.MessageActivity
import com.ab42.mail.ui.SearchActivity
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SearchTest : AppCase() {
    /** From the main menu: an empty query is refused, then by subject, by sender and in another folder; a result opens. */
    @Test
    fun searchOnServer() {
        Prefs.checkOnStart = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = "me@example.com"
        account(me)
        // Calendar months start at zero, so month 2 is March. For example, day(1) is 1 March 2024
        // at noon, which the row labels show.
        fun day(d: Int) = GregorianCalendar(2024, 2, d, 12, 0).time
        deliver(me, "Счёт за март", from = "Анна <anna@example.com>", date = day(1))
        deliver(me, "Счёт за апрель", from = "Борис <boris@example.com>", date = day(2))
        deliver(me, "Встреча", from = "Борис <boris@example.com>", date = day(3))
        deliver(me, "Обед", from = "Анна <anna@example.com>", date = day(4))
        deliver(me, "Счёт за май", folder = "Архив", date = day(5))
        val main = open(MainActivity::class.java)
        // The Архив message is not in the inbox, so four rows are expected.
        waitUntil { rows(main).size == 4 }
        tap(main, "Меню")
        pick("Поиск писем")
        val s = open(SearchActivity::class.java, shadowOf(main).nextStartedActivity)
        val query = views(s.window.decorView).filterIsInstance<EditText>().first()
        fun find(q: String, n: Int) {
            // Only utterances after this point count, so the same count from an earlier search
            // cannot end the wait.
            val k = spoken.size
            query.setText(q)
            tap(s, "Найти")
            waitUntil { "Найдено писем: $n" in spoken.drop(k) }
        }
        tap(s, "Найти")
        assertEquals("Введите, что искать", ShadowToast.getTextOfLatestToast())
        find("счёт", 2)
        // Both inbox subjects with Счёт match the lower-case query. The 2 March row comes before
        // the 1 March row.
        assertEquals(listOf("Непрочитано, Борис, Счёт за апрель, 2 марта 2024", "Непрочитано, Анна, Счёт за март, 1 марта 2024"), rows(s))
        // FROM в GreenMail сверяет адрес целиком (настоящие серверы ищут и часть)
        find("boris@example.com", 2)
        assertEquals(listOf("Встреча", "Счёт за апрель"), rows(s).map { it.split(", ")[2] })
        row(s, "Непрочитано, Борис, Встреча")
        val m = open(MessageActivity::class.java, shadowOf(s).nextStartedActivity)
        waitUntil { views(m.window.decorView).any { it is TextView && it.text.toString() == "Текст: Встреча" } }

        // The following first throws if the spinner has no Архив entry.
        val where = views(s.window.decorView).filterIsInstance<Spinner>().first()
        where.setSelection((0 until where.count).first { where.getItemAtPosition(it) == "Архив" })
        find("счёт", 1)
        row(s, "Непрочитано, Отправитель, Счёт за май")
        // The opened message is told which folder it lives in.
        assertEquals("Архив", shadowOf(s).nextStartedActivity.getStringExtra(MessageActivity.EXTRA_FOLDER))
    }
}
