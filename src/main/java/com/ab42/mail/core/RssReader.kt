package com.ab42.mail.core

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Загрузка RSS 2.0 и Atom: лента по адресу или найденная на странице сайта. */
object RssReader {

    private const val NO_FEED = "По этому адресу нет RSS-ленты. Укажите адрес ленты или сайта с лентой."

    /**
     * Trims the text and adds https:// when there is no scheme; null for what is not an
     * http(s) address.
     */
    fun normalizeUrl(text: String): String? {
        val t = text.trim()
        val u = if (t.contains("://")) t else "https://$t"
        return try {
            val p = URL(u)
            u.takeIf { (p.protocol == "http" || p.protocol == "https") && p.host.isNotEmpty() && t.none { it.isWhitespace() } }
        } catch (e: Exception) { null }
    }

    /**
     * Fetches the address. A feed gives its url, title and items; an HTML page is searched for
     * its `<link rel="alternate">` feed, which is fetched instead. No feed: IllegalArgumentException.
     */
    fun download(url: String): RssFeed {
        val (u, body) = fetch(url)
        parse(u, body)?.let { return it }
        // Не лента — ищем в странице <link rel="alternate" type="application/rss+xml|atom+xml">
        val html = String(body, Charsets.UTF_8)
        val href = Regex("(?is)<link\\b[^>]*>").findAll(html).map { it.value }.firstOrNull {
            attr(it, "rel")?.contains("alternate", true) == true &&
                attr(it, "type")?.let { t -> Regex("(?i)application/(rss|atom)\\+xml").matches(t) } == true
        }?.let { attr(it, "href") } ?: throw IllegalArgumentException(NO_FEED)
        val (feedUrl, feedBody) = fetch(URL(URL(u), href.replace("&amp;", "&")).toString())
        return parse(feedUrl, feedBody) ?: throw IllegalArgumentException(NO_FEED)
    }

    /**
     * Fetches feed.url and adds the new items (not in items, trash or deletedIds) on top, newest
     * first. A failure goes to feed.error. Returns the number of new items.
     */
    fun update(feed: RssFeed): Int = try {
        val data = download(feed.url)
        val known = HashSet(feed.deletedIds).apply { feed.items.mapTo(this) { it.id }; feed.trash.mapTo(this) { it.id } }
        val fresh = data.items.filter { known.add(it.id) }.sortedByDescending { it.date }
        feed.items.addAll(0, fresh)
        if (!feed.customTitle && data.title.isNotEmpty()) feed.title = data.title
        feed.updated = System.currentTimeMillis()
        feed.error = ""
        fresh.size
    } catch (e: Exception) {
        Log.error("RSS ${feed.url}", e)
        feed.error = if (e is IllegalArgumentException) e.message.orEmpty() else "нет связи с сайтом"
        0
    }

    // Скачивает адрес, следуя перенаправлениям (в том числе с http на https). Вернёт итоговый адрес и байты.
    private fun fetch(url: String): Pair<String, ByteArray> {
        var u = url
        repeat(6) {
            val c = URL(u).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 20000
            c.readTimeout = 30000
            c.setRequestProperty("User-Agent", "AB42Mail-Android")
            try {
                val code = c.responseCode
                val loc = c.getHeaderField("Location")
                if (code in 300..399 && loc != null) u = URL(URL(u), loc).toString()
                else if (code in 200..299) return u to c.inputStream.readBytes()
                else throw IllegalArgumentException("Сайт ответил с ошибкой $code")
            } finally { c.disconnect() }
        }
        throw IllegalArgumentException("Слишком много перенаправлений")
    }

    private fun attr(tag: String, name: String) =
        Regex("(?i)\\b$name\\s*=\\s*[\"']?([^\"'\\s>]+)").find(tag)?.groupValues?.get(1)

    // RSS 2.0 (rss/channel/item) или Atom (feed/entry); null, если это не лента.
    private fun parse(url: String, body: ByteArray): RssFeed? {
        val root = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(body.inputStream()).documentElement
        } catch (e: Exception) { return null }
        val atom = root.localName == "feed"
        val ch = if (atom) root else if (root.localName == "rss") children(root, "channel").firstOrNull() else null
        ch ?: return null
        val items = children(ch, if (atom) "entry" else "item").map { e ->
            val link = if (!atom) text(e, "link") else children(e, "link")
                .firstOrNull { it.getAttribute("rel").ifEmpty { "alternate" } == "alternate" }?.getAttribute("href").orEmpty()
            RssItem(text(e, "guid", "id").ifEmpty { link }, text(e, "title"), link,
                date(text(e, "pubDate", "published", "updated", "date")),
                text(e, "description", "summary", "content", "encoded"))
        }
        return RssFeed(url = url, title = text(ch, "title"), items = items.toMutableList())
    }

    private fun children(e: Element, name: String) =
        (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>().filter { it.localName == name }

    // Текст первого непустого дочернего элемента из перечисленных.
    private fun text(e: Element, vararg names: String) =
        names.firstNotNullOfOrNull { n -> children(e, n).firstOrNull()?.textContent?.trim()?.ifEmpty { null } }.orEmpty()

    // ISO 8601 (Atom, dc:date) или RFC 822 (RSS, день недели необязателен); 0, если не разобрать.
    private fun date(s: String): Long {
        if (s.isEmpty()) return 0
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        for (p in arrayOf("d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z"))
            try { return SimpleDateFormat(p, Locale.US).parse(s.substringAfter(", ")).time } catch (_: Exception) {}
        return 0
    }
}
