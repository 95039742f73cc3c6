/*
 * Exercises core classes directly through the calls their screens make, without opening any
 * screen: encrypted account passwords, the folder cache, Russian text formats, RSS and Atom feeds,
 * and contact import. Each test instance starts its own local HTTP server on a free port. The
 * server answers any path from the mutable `pages` map, so a test can change a page between calls
 * to simulate a feed that changes or disappears. `stopHttp` shuts the server down after every
 * test, so a port never outlives its test instance.
 */
package com.ab42.mail

import android.content.Context
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressImport
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.RssReader
import com.ab42.mail.core.RssStore
import com.ab42.mail.mail.MailClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Core classes through the calls their screens make: passwords, folder cache, texts, RSS, contact import. */
class CoreTest : AppCase() {
    /**
     * Maps a request path to the body served for it; a path with no entry gets a 404 with no body,
     * which the feed error checks rely on.
     */
    private val pages = HashMap<String, String>()
    /**
     * Port 0 asks the system for a free port, so the real port is read back from `address` once
     * the server is bound; a backlog of 0 leaves the queue length to the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = pages[ex.requestURI.path]?.toByteArray()
            // In `HttpExchange` a length of -1 means no body follows; 0 would start a chunked
            // response instead.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more data.
            ex.close()
        }
        start()
    }
    /**
     * Read after `start()` in the `apply` block, so it holds the bound port rather than 0.
     */
    private val base = "http://127.0.0.1:${http.address.port}"

    /**
     * `stop(0)` returns at once without waiting for open exchanges, freeing the port for the next
     * test instance.
     */
    @After
    fun stopHttp() = http.stop(0)

    @Test
    fun passwordsAreKeptEncryptedAndReadBack() {
        // Both accounts get the same password so the check below can tell whether equal inputs
        // give equal stored data.
        AccountStore.accounts += listOf(Account(email = "ann@example.com"), Account(email = "bob@example.com"))
        AccountStore.accounts[0].password = "Пароль-1"
        AccountStore.accounts[1].password = "Пароль-1"
        AccountStore.save()
        val json = File(app.filesDir, "accounts.json").readText()
        // The saved file must not hold the plain text of the password.
        assertFalse(json.contains("Пароль"))
        // Equal passwords must produce different `passwordData`, so the stored form cannot be a
        // fixed function of the password alone.
        assertFalse(AccountStore.accounts[0].passwordData == AccountStore.accounts[1].passwordData)
        // The key is not among the exported settings: clearing them keeps the passwords readable.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit()
        // Reloads the accounts from disk after the preferences were wiped, proving decryption does
        // not depend on them.
        AccountStore.init(app)
        assertEquals(listOf("Пароль-1", "Пароль-1"), AccountStore.accounts.map { it.password })
        // Empty or truncated `passwordData` reads back as an empty password rather than throwing;
        // `take(20)` cuts a valid value short.
        assertEquals("", Account(passwordData = "").password)
        assertEquals("", Account(passwordData = AccountStore.accounts[0].passwordData.take(20)).password)
    }

    @Test
    fun folderCacheAndTexts() {
        val acc = Account(email = "ann@example.com")
        // The third folder is built without a kind, so it falls back to OTHER; the trash folder is
        // given an English title on purpose.
        MailCache.saveFolders(acc.id, listOf(
            FolderInfo("INBOX", "Входящие", FolderKind.INBOX).apply { total = 5; unread = 2 },
            FolderInfo("Deleted", "Deleted", FolderKind.TRASH).apply { total = 1 },
            FolderInfo("INBOX.Работа", "Входящие / Работа").apply { total = 3; unread = 3 }
        ))
        // Read back from the cache, the TRASH folder is titled «Корзина» whatever title was
        // stored, while OTHER folders keep their own. Unread counts that were never set come back
        // as 0.
        assertEquals(
            listOf("INBOX Входящие INBOX 5 2", "Deleted Корзина TRASH 1 0", "INBOX.Работа Входящие / Работа OTHER 3 3"),
            MailCache.folders(acc.id).map { "${it.fullName} ${it.title} ${it.kind} ${it.total} ${it.unread}" }
        )
        // `folderOf` resolves a kind against the cached list for the account id; no DRAFTS folder
        // was cached, so that lookup is null.
        assertEquals("Deleted", MailClient.folderOf(acc, FolderKind.TRASH)?.fullName)
        assertNull(MailClient.folderOf(acc, FolderKind.DRAFTS))

        // Russian plural forms: 1 and 21 take «письмо»; 3 and 22 take «письма»; 0, 5, 11, 14 and
        // 112 take «писем», because 11–14 ignore their last digit.
        assertEquals(
            listOf("0 писем", "1 письмо", "3 письма", "5 писем", "11 писем", "14 писем", "21 письмо", "22 письма", "112 писем"),
            listOf(0, 1, 3, 5, 11, 14, 21, 22, 112).map { Format.letters(it) }
        )
        // 512 stays in bytes; 20480 / 1024 = 20 КБ; 1572864 / 1048576 = 1.5, printed with a comma
        // as «1,5 МБ».
        assertEquals(listOf("512 Б", "20 КБ", "1,5 МБ"), listOf(512L, 20480L, 1572864L).map { Format.size(it) })
    }

    /**
     * Builds an RSS 2.0 document with the items in the given order. Each item's guid is its id,
     * its link points under `base`, and its date falls on the given day of January 2024.
     */
    private fun rss(title: String, vararg items: Pair<String, String>) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>$title</title>" +
            items.joinToString("") { (id, day) ->
                "<item><title>Запись $id</title><link>$base/$id</link><guid>$id</guid><pubDate>Mon, $day Jan 2024 10:00:00 +0000</pubDate></item>"
            } + "</channel></rss>"

    @Test
    fun rssFeedsSitesAndUpdates() {
        // The items are listed newest first: g2 is dated the 2nd and g1 the 1st.
        pages["/rss.xml"] = rss("Новости", "g2" to "02", "g1" to "01")
        // The second Atom entry has no `<id>`, so the reader must fall back to its link as the id,
        // as the expectation below shows.
        pages["/atom.xml"] = """<?xml version="1.0" encoding="UTF-8"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Блог</title>
            <entry><id>urn:a1</id><title>Первая</title><link rel="alternate" href="$base/a1"/><updated>2024-01-05T10:00:00Z</updated></entry>
            <entry><title>Вторая</title><link href="$base/a2"/><updated>2024-01-06T10:00:00Z</updated></entry></feed>"""
        // Only the `alternate` link with a feed type should be followed; the stylesheet link is
        // skipped, and the relative `atom.xml` resolves against the page address.
        pages["/site.html"] = """<html><head><link rel="stylesheet" href="s.css"><link rel="alternate" type="application/atom+xml" href="atom.xml"></head></html>"""
        // A page with no feed link at all, used below for the error message.
        pages["/plain.html"] = "<html><head><title>Сайт</title></head></html>"

        // Input is trimmed and gets https when no scheme is given; a non-http scheme or text that
        // is not an address gives null.
        assertEquals("https://example.ru/rss", RssReader.normalizeUrl(" example.ru/rss "))
        assertNull(RssReader.normalizeUrl("ftp://example.ru"))
        assertNull(RssReader.normalizeUrl("не адрес"))

        // Downloading an HTML page follows its feed link, so the result carries the feed's URL and
        // title, not the page's.
        val site = RssReader.download("$base/site.html")
        assertEquals("$base/atom.xml Блог", "${site.url} ${site.title}")
        assertEquals(listOf("urn:a1 Первая $base/a1", "$base/a2 Вторая $base/a2"), site.items.map { "${it.id} ${it.title} ${it.link}" })
        // 2024-01-05T10:00:00Z expressed in milliseconds since the epoch.
        assertEquals(1704448800000L, site.items[0].date)
        assertEquals(
            "По этому адресу нет RSS-ленты. Укажите адрес ленты или сайта с лентой.",
            runCatching { RssReader.download("$base/plain.html") }.exceptionOrNull()?.message
        )

        val feed = RssReader.download("$base/rss.xml")
        assertEquals(listOf("g2", "g1"), feed.items.map { it.id })
        // Both items go to trash, then g1 is removed for good, leaving only g2 in trash.
        RssStore.moveToTrash(feed, feed.items)
        RssStore.deleteForever(feed, feed.trash.first { it.id == "g1" })
        // The new feed repeats g2 and g1 and adds g3 and g4, listing g3 before g4.
        pages["/rss.xml"] = rss("Новости дня", "g3" to "03", "g4" to "04", "g2" to "02", "g1" to "01")
        // Only g3 and g4 count as new: g2 is already in trash and g1 was deleted forever, so
        // neither comes back. Items end up newest first (g4, g3), whatever their order in the
        // feed, and the title is refreshed.
        assertEquals(2, RssReader.update(feed))
        assertEquals(listOf("g4", "g3"), feed.items.map { it.id })
        assertEquals(listOf("g2"), feed.trash.map { it.id })
        assertEquals("Новости дня", feed.title)

        // A 404 yields 0 new items and a readable error text on the feed; pointing back to a
        // working URL clears the error to an empty string.
        feed.url = "$base/gone.xml"
        assertEquals(0, RssReader.update(feed))
        assertEquals("Сайт ответил с ошибкой 404", feed.error)
        feed.url = "$base/rss.xml"
        assertEquals(0, RssReader.update(feed))
        assertEquals("", feed.error)
    }

    @Test
    fun contactsAreReadFromVCardLdifAndCsv() {
        // Turns each sample into CRLF-terminated bytes; the file name is passed along, but the
        // LDIF case below shows the format is recognised from the content too.
        fun read(name: String, text: String) = AddressImport.read(text.trimIndent().replace("\n", "\r\n").toByteArray(), name)
        // The first card has FN. The 2.1 card has only N, so the name is built as given name then
        // family name. The third card has no EMAIL and yields no entry.
        assertEquals(listOf("Анна Смирнова" to "anna@example.com", "Иван Петров" to "ivan@example.com"), read("book.vcf", """
            BEGIN:VCARD
            VERSION:3.0
            FN:Анна Смирнова
            EMAIL;TYPE=INTERNET:anna@example.com
            END:VCARD
            BEGIN:VCARD
            VERSION:2.1
            N:Петров;Иван;;;
            EMAIL;INTERNET:ivan@example.com
            END:VCARD
            BEGIN:VCARD
            FN:Без почты
            TEL:+79000000000
            END:VCARD"""))
        // Thunderbird's export, under a name that does not tell its format.
        assertEquals(listOf("Мария Козлова" to "maria@example.com", "Олег Сидоров" to "oleg@example.com", "Олег Сидоров" to "oleg2@example.com"), read("book.txt", """
            dn:: Y249TWFyaWEsbWFpbD1tYXJpYUBleGFtcGxlLmNvbQ==
            cn:: 0JzQsNGA0LjRjyDQmtC+0LfQu9C+0LLQsA==
            mail: maria@example.com

            dn: mail=oleg@example.com
            givenName: Олег
            sn: Сидоров
            mail: oleg@example.com
            mozillaSecondEmail: oleg2@example.com

            dn: cn=Без почты
            cn: Без почты
            """))
        // Columns are found by their header names and quoted fields are unquoted. An empty last
        // name leaves just the first name, and a row with no address is skipped.
        assertEquals(listOf("Анна Белова" to "anna.b@example.com", "Пётр" to "petr@example.com"), read("book.csv", """
            First Name,Last Name,E-mail Address,E-mail Type
            Анна,Белова,anna.b@example.com,SMTP
            "Пётр",,"petr@example.com",SMTP
            Нет,Адреса,,
            """))
    }
}
