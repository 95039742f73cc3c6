/*
 * Drives the RSS screens against a local HTTP server whose replies come from a path-to-body map,
 * so a step can change what a feed address returns before the app fetches it again. The single
 * test works on one shared state: feeds are added, refreshed, grouped into folders, read, trashed,
 * tuned and finally checked by the mail sync. Each step relies on the items, names and folders
 * left by the steps before it. news and blog build the feed documents, and next follows the
 * activity a screen started.
 */
package com.ab42.mail

import android.app.Activity
import android.app.NotificationManager
import android.widget.EditText
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssStore
import com.ab42.mail.ui.RssActivity
import com.ab42.mail.ui.RssItemActivity
import com.ab42.mail.work.MailSync
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RssTest : AppCase() {
    /**
     * Bodies are keyed by request path only, so the query string is ignored. A missing path gives
     * 404, so a step changes a feed by replacing its entry.
     */
    private val pages = HashMap<String, String>()
    /**
     * Port 0 lets the system pick a free loopback port. The server starts during construction,
     * before base reads that port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val b = pages[ex.requestURI.path]?.toByteArray()
            // A length of -1 tells the exchange that no body follows, which the 404 case needs.
            ex.sendResponseHeaders(if (b == null) 404 else 200, if (b == null) -1 else b.size.toLong())
            b?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    /**
     * Declared after server, so the port is already assigned when this initializer runs.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stopServer() = server.stop(0)

    /**
     * Builds an RSS 2.0 channel titled Новости with one item per number. For example, news(1, 2)
     * gives guids n1 and n2, dated 01 and 02 Dec 2025. The day is written as 0 plus the number, so
     * only 1 to 9 give a two-digit day.
     */
    private fun news(vararg n: Int) = "<rss version=\"2.0\"><channel><title>Новости</title>" + n.joinToString("") {
        "<item><guid>n$it</guid><title>Запись $it</title><link>$base/$it</link>" +
            "<pubDate>Mon, 0$it Dec 2025 10:00:00 +0000</pubDate><description>Текст $it</description></item>"
    } + "</channel></rss>"

    /**
     * The Atom counterpart, with ids b1, b2 and so on, and the same single-digit day rule in
     * November.
     */
    private fun blog(vararg n: Int) = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Блог</title>" + n.joinToString("") {
        "<entry><id>b$it</id><title>Пост $it</title><updated>2025-11-0${it}T10:00:00Z</updated></entry>"
    } + "</feed>"

    /** Fills the open dialog's fields and presses its positive button. */
    private fun type(vararg s: String) {
        // zip stops at the shorter side, so unused fields keep their text and surplus strings are
        // dropped.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(s).forEach { (e, t) -> e.setText(t) }
        press()
    }

    /**
     * Opens the activity class that a most recently started, with the same intent and extras.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity.let { open(Class.forName(it.component!!.className) as Class<Activity>, it) }

    /**
     * The true flag is the long-press argument, named long in ScreensTest, which brings up the
     * row's menu.
     */
    private fun menu(a: Activity, row: String, item: String) { row(a, row, true); pick(item) }

    @Test
    fun feedsFoldersItemsTrashAndNotifications() {
        pages["/news.xml"] = news(1, 2)
        // The page carries only a relative alternate link, so adding it must find and resolve the
        // feed, as the check on feeds[1] shows.
        pages["/site.html"] = "<html><head><link rel=\"alternate\" type=\"application/atom+xml\" href=\"/blog.xml\"></head></html>"
        pages["/blog.xml"] = blog(1)
        pages["/plain.html"] = "<html><body>Сайт</body></html>"
        val a = open(RssActivity::class.java)

        // Адрес без ленты — сообщение; лента по адресу; лента, найденная на странице сайта, со своим именем
        tap(a, "Добавить ленту"); type("$base/plain.html")
        // The message is null until the dialog is filled, hence the comparison with true.
        waitUntil { dialog.isShowing && shadowOf(dialog).message?.contains("нет RSS-ленты") == true }
        press()
        tap(a, "Добавить ленту"); type("$base/news.xml")
        waitUntil { said("Лента Новости добавлена, записей 2") }
        tap(a, "Добавить ленту"); type("$base/site.html", "Мой блог")
        waitUntil { said("Лента Мой блог добавлена, записей 1") }
        assertEquals("$base/blog.xml", RssStore.feeds[1].url)

        // Обновить все: одна новая запись; ленты одного сайта собираются в папку
        pages["/news.xml"] = news(1, 2, 3)
        Prefs.rssGroupBySite = true
        tap(a, "Обновить все")
        // Only n3 is new, because n1 and n2 are already stored.
        waitUntil { said("Новых записей: 1") }
        assertEquals(listOf("Папка 127.0.0.1, лент 2, новых 4", "Корзина RSS-лент, записей 0"), rows(a))
        menu(a, "Папка 127.0.0.1", "Переименовать папку"); type("Чтение")
        menu(a, "Папка Чтение", "Расформировать папку")
        // take(2) skips the rows that follow, such as the trash.
        assertEquals(listOf("Новости, новых 3, записей 3", "Мой блог, новых 1, записей 1"), rows(a).take(2))
        menu(a, "Мой блог", "Переместить в папку лент"); pick("Новая папка"); type("Блоги")
        row(a, "Папка Блоги, лент 1, новых 1")
        val g = next(a)
        assertEquals(listOf("Мой блог, новых 1, записей 1"), rows(g))
        tap(g, "Обновить папку")
        waitUntil { said("Новых записей нет") }

        // Лента: запись открывается прочитанной, дальше — следующая, до последней
        row(a, "Новости")
        val f = next(a)
        assertEquals(3, rows(f).count { it.startsWith("Непрочитано") })
        row(f, "Непрочитано, Запись 2")
        val item = next(f)
        tap(item, "Следующая"); tap(item, "Следующая")
        assertTrue(said("Запись 1") && said("Это последняя запись"))
        // Items are held newest first (3, 2, 1). Opening 2 marks it read, the first Next moves to
        // 1, and the second only reports the end, so 3 stays unread.
        assertEquals(listOf(false, true, true), RssStore.feeds[0].items.map { it.read })
        tap(f, "Все прочитаны")
        assertTrue(RssStore.feeds[0].items.all { it.read })

        // Корзина: две записи удалены, лента блога очищена; восстановить, удалить навсегда, очистить
        menu(f, "Запись 3", "Удалить запись"); menu(f, "Запись 2", "Удалить запись")
        // Clearing the blog sends its one item to the trash as well, so the trash holds 3.
        menu(a, "Папка Блоги", "Открыть"); menu(next(a), "Мой блог", "Очистить ленту")
        row(a, "Корзина RSS-лент")
        val t = next(a)
        assertEquals(3, rows(t).size)
        menu(t, "Запись 3", "Восстановить запись")
        menu(t, "Запись 2", "Удалить навсегда"); press()
        tap(t, "Очистить корзину"); press()
        assertEquals(listOf("Корзина пуста"), rows(t))
        // Item 2 was removed for good, item 3 was restored, and emptying the trash took the blog
        // item.
        assertEquals(listOf("Запись 3", "Запись 1"), RssStore.feeds[0].items.map { it.title })

        // Звук, уведомления, имя ленты
        menu(a, "Новости", "Звук ленты"); pick("Без звука"); press()
        menu(a, "Новости", "Переименовать ленту"); type("Лента")
        menu(a, "Папка Блоги", "Открыть"); menu(next(a), "Мой блог", "Отключить уведомления")
        assertEquals("-", RssStore.feeds[0].sound)

        // Проверка почты с лентами: удалённая навсегда не вернулась, уведомление только от ленты с уведомлениями
        pages["/news.xml"] = news(1, 2, 3, 4); pages["/blog.xml"] = blog(1, 2)
        // The blog also gains b2, but its notifications were turned off above, and the expected
        // total is 1.
        assertEquals(1, MailSync.checkAll(app, notify = true).rssTotal)
        assertEquals(listOf("Запись 4", "Запись 3", "Запись 1"), RssStore.feeds[0].items.map { it.title })
        // single fails on zero or several notifications.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Новых записей в RSS-лентах: 1", shadowOf(n).contentTitle)
        assertEquals("Лента: 1", shadowOf(n).contentText)

        menu(a, "Лента", "Удалить ленту"); press()
        assertEquals(listOf("Мой блог"), RssStore.feeds.map { it.name })
    }
}
