/*
 * Tests checking every box at once from the main screen. Opening the screen checks all boxes and
 * feeds, and the menu item repeats the check and announces new mail per box. A sender rule moves
 * matching mail into a folder, and an RSS feed served by a local HttpServer gains items. One box
 * has a wrong password, and its error must appear in the status line without stopping the others.
 * The server handler reads entries on every request, so raising it between checks makes the next
 * fetch return more items.
 */
package com.ab42.mail

import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckAllTest : AppCase() {
    @Test
    fun checkAllCountsNewMailOfEveryBoxSortsBySenderAndUpdatesFeeds() {
        val a = account("anna@example.com"); val b = account("boris@example.com")
        account("bad@example.com").password = "неверный"; AccountStore.save()
        deliver(a.email, "Старое")
        deliver(b.email, "Старое в работе", folder = "Work")
        SenderFolders.remember(b.id, "Boss@Example.com", "Work", "Work")
        var entries = 1
        // Port 0 lets the system pick a free port, which is read back for the feed URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/feed") { ex ->
            val body = ("<rss><channel><title>Лента</title>" +
                (1..entries).joinToString("") { "<item><guid>$it</guid><title>Запись $it</title></item>" } +
                "</channel></rss>").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        val feed = RssFeed(url = "http://127.0.0.1:${http.address.port}/feed").also { RssStore.feeds.add(it) }
        try {
            // Проверка при открытии: первое наполнение, о старых письмах не говорит; ошибка одного ящика — в строке состояния
            val main = open(MainActivity::class.java)
            val status = main.findViewById<TextView>(0xA10005)
            waitUntil { status.text.startsWith("Ошибки") }
            assertTrue(status.text.startsWith("Ошибки: bad@example.com: Неверный логин или пароль"))
            assertEquals(listOf("Запись 1"), feed.items.map { it.title })
            assertFalse(said("Новых писем"))

            deliver(a.email, "Первое"); deliver(a.email, "Второе")
            deliver(b.email, "Отчёт", from = "Начальник <boss@example.com>")
            entries = 3
            tap(main, "Меню"); pick("Обновить список писем во всех ящиках")
            waitUntil { said("Новых писем: 3") }
            // The total comes first, then each box's count: 2 + 1 = 3.
            assertTrue(said("Новых писем: 3. anna@example.com: 2. boris@example.com: 1"))
            // письмо по правилу отправителя ушло в его папку
            assertEquals(listOf("Старое в работе", "Отчёт"), serverSubjects(b.email, "Work"))
            // boris's inbox is empty because "Отчёт" was moved to Work.
            assertEquals(emptyList<String>(), serverSubjects(b.email))
            assertEquals(listOf("Запись 1", "Запись 2", "Запись 3"), feed.items.map { it.title }.sorted())
        } finally { http.stop(0) }
    }
}
