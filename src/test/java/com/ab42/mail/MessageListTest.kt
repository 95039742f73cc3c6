/*
 * Checks paging and thread grouping in the message list of `MainActivity`. Seven letters are
 * delivered on dated days: five to the inbox and two to Sent. The inbox is loaded two at a time
 * with a «load more» row. The same activity controller is then paused and resumed after each
 * change to the threading settings so the list is rebuilt under the new setting. Back collapses an
 * expanded thread first and finishes the screen only when nothing is expanded.
 */
package com.ab42.mail

import com.ab42.mail.core.Prefs
import com.ab42.mail.ui.MainActivity
import java.util.GregorianCalendar
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Flags.Flag
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MessageListTest : AppCase() {
    private val anna = "Анна <anna@example.com>"
    private val boris = "Борис <boris@example.com>"

    /** Pages of two, newest first, with the row texts; threads by sender and by subject, Back collapses. */
    @Test
    fun pagesAndThreads() {
        Prefs.checkOnStart = false
        // Two letters per page, so five inbox letters need three loads.
        Prefs.pageSize = 2
        val me = "me@example.com"
        account(me)
        // `GregorianCalendar` months are zero-based, so 2 is March.
        fun day(d: Int) = GregorianCalendar(2024, 2, d, 12, 0).time
        deliver(me, "Отчёт", from = anna, date = day(1))
        // SEEN plus ANSWERED makes the row say «отвечено» with no unread mark.
        deliver(me, "Re: Отчёт", from = boris, date = day(2), flags = Flags(Flag.SEEN).apply { add(Flag.ANSWERED) })
        deliver(me, "Обед", from = anna, date = day(3), flags = Flags(Flag.SEEN).apply { add(Flag.FLAGGED) })
        // A multipart body with a named file part makes the row say «есть вложения».
        deliver(me, "Re: Отчёт", from = anna, date = day(4)) {
            it.setContent(MimeMultipart(MimeBodyPart().apply { setText("см. файл") },
                MimeBodyPart().apply { setContent("1,2", "text/csv"); fileName = "a.csv" }))
        }
        deliver(me, "Привет", from = boris, date = day(5))
        for ((s, d) in listOf("Ответ" to 6, "Итоги" to 7))
            // Sent letters come from the account itself, so their rows name the recipient instead.
            deliver(me, s, from = me, folder = "Sent", date = day(d), flags = Flags(Flag.SEEN)) { it.setRecipients(Message.RecipientType.TO, anna) }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Two newest letters plus the load row.
        waitUntil { rows(a).size == 3 }
        assertEquals(listOf("Непрочитано, Борис, Привет, 5 марта 2024",
            "Непрочитано, Анна, Re: Отчёт, 4 марта 2024, есть вложения", "Загрузить ещё письма"), rows(a))
        // двойное нажатие: вторая такая же страница не даёт повторов
        views(a.window.decorView).filterIsInstance<ListView>().first().let { l -> repeat(2) { l.performItemClick(null, 2, 2) } }
        // Both loads report two letters, yet the rows below show each letter once, for five rows
        // in all.
        waitUntil { spoken.count { it == "Загружено писем: 2" } == 2 }
        assertEquals(listOf("помечено, Анна, Обед, 3 марта 2024", "отвечено, Борис, Re: Отчёт, 2 марта 2024",
            "Загрузить ещё письма"), rows(a).drop(2))
        row(a, "Загрузить ещё")
        waitUntil { said("Загружено писем: 1") }
        assertEquals("Непрочитано, Анна, Отчёт, 1 марта 2024", rows(a).last())
        assertEquals(5, rows(a).size)

        Prefs.threadsEnabled = true
        // Pausing and resuming rebuilds the list so the new setting takes effect.
        c.pause().resume()
        // Grouped by sender: Борис has 2 letters and Анна 3; Анна's thread shows as flagged
        // because «Обед» is.
        assertEquals(listOf("Цепочка: Борис, 2 письма, непрочитанных 1, свёрнута. последнее: Привет, 5 марта 2024",
            "Цепочка: Анна, 3 письма, непрочитанных 2, помечено, свёрнута. последнее: Re: Отчёт, 4 марта 2024"), rows(a))
        row(a, "Цепочка: Анна")
        assertTrue(rows(a)[1].contains("развёрнута"))
        assertEquals(listOf("Re: Отчёт", "Обед", "Отчёт"), rows(a).drop(2).map { it.split(", ")[2] })
        // Back first collapses the open thread and announces it, without leaving the screen.
        a.onBackPressed()
        assertEquals(2, rows(a).size)
        assertTrue(said("Цепочка свёрнута"))

        Prefs.threadsBySender = false
        c.pause().resume()
        // By subject, «Отчёт» and both «Re: Отчёт» letters join one thread, even across senders,
        // while «Привет» and «Обед» stay single.
        assertEquals(listOf("Непрочитано, Борис, Привет, 5 марта 2024",
            "Цепочка: Re: Отчёт, 3 письма, непрочитанных 2, свёрнута. последнее от Анна, 4 марта 2024",
            "помечено, Анна, Обед, 3 марта 2024"), rows(a))
        row(a, "Цепочка")
        // Inside the thread the letters go newest first: Анна on the 4th, Борис on the 2nd, Анна
        // on the 1st.
        assertEquals(listOf("Анна", "Борис", "Анна"), rows(a).subList(2, 5).map { it.split(", ")[1] })
        row(a, "Цепочка")
        assertEquals(3, rows(a).size)
        // в «Отправленных» строка называет получателя
        tap(a, "Входящие")
        row(a, "Отправленные")
        waitUntil { rows(a).isNotEmpty() }
        assertEquals(listOf("кому: Анна, Итоги, 7 марта 2024", "кому: Анна, Ответ, 6 марта 2024"), rows(a))
        Prefs.threadsBySender = true
        c.pause().resume()
        // Grouped by sender, Sent groups by recipient, so both letters to Анна form one thread.
        assertTrue(rows(a).single(), rows(a).single().startsWith("Цепочка: Анна, 2 письма"))
        assertFalse(a.isFinishing)
        // With no thread open, Back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
