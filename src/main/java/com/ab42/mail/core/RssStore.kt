package com.ab42.mail.core

import android.content.Context
import java.io.File
import java.net.URL
import org.json.JSONArray

/** Хранилище RSS-подписок в rss.json. */
object RssStore {
    private lateinit var file: File
    val feeds = mutableListOf<RssFeed>()

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "rss.json")
        val a = Json.readArray(file)
        feeds.clear()
        for (i in 0 until a.length()) feeds.add(RssFeed.fromJson(a.getJSONObject(i)))
    }

    @Synchronized fun save() {
        val a = JSONArray()
        for (f in feeds) a.put(f.toJson())
        Json.write(file, a.toString())
    }

    fun find(id: String?) = feeds.firstOrNull { it.id == id }

    /** Всего писем в «Удалённых» по всем подпискам. */
    val trashCount: Int get() = feeds.sumOf { it.trash.size }

    /** Домен хоста ленты (без www) — для автогруппировки и заголовка группы. */
    fun site(f: RssFeed): String = try {
        // A malformed URL or one without a host gives "", which groupOf treats as having no site.
        URL(f.url).host.orEmpty().lowercase().removePrefix("www.")
    } catch (e: Exception) {
        ""
    }

    /**
     * Группа ленты для отображения/фильтра. "-" явно чистит группу.
     * Пустой f.group + «сортировать по сайтам» → авто-группа по домену, если
     * лент без группы с этим доменом ≥2.
     */
    fun groupOf(f: RssFeed): String {
        // "-" is checked before isNotBlank, so it clears the group instead of becoming a group
        // named "-".
        if (f.group == "-") return ""
        if (f.group.isNotBlank()) return f.group
        if (!Prefs.rssGroupBySite) return ""
        val s = site(f)
        if (s.isEmpty()) return ""
        // Auto-grouping needs at least two ungrouped feeds on one host. A lone feed on a host
        // stays ungrouped, and a second feed on that host groups both.
        return if (feeds.count { it.group.isBlank() && site(it) == s } >= 2) s else ""
    }

    /** Существующие группы (для выпадающего списка в редакторе). */
    fun groups(): List<String> =
        feeds.map { groupOf(it) }.filter { it.isNotEmpty() }.distinct()

    fun feedsIn(group: String) = feeds.filter { groupOf(it) == group }

    // --- Корзина ---

    /** Перенесёт выбранные письма в «Удалённые». Вернёт число перенесённых. */
    fun moveToTrash(feed: RssFeed, list: List<RssItem>): Int {
        var n = 0
        // Iterates a copy, so list may be feed.items itself. Only items actually removed from
        // items are trashed and counted.
        for (item in list.toList()) if (feed.items.remove(item)) { feed.trash.add(item); n++ }
        return n
    }

    /** Удалённое письмо — обратно в ленту, по дате. */
    fun restore(feed: RssFeed, item: RssItem) {
        if (!feed.trash.remove(item)) return
        feed.items.add(item)
        // The restored item was appended last, so re-sort newest first.
        if (feed.items.size > 1) feed.items.sortByDescending { it.date }
    }

    /** Удалить одно письмо из «Удалённых» навсегда, запомнив его id. */
    fun deleteForever(feed: RssFeed, item: RssItem) {
        if (!feed.trash.remove(item)) return
        if (!feed.deletedIds.contains(item.id)) feed.deletedIds.add(item.id)
    }

    /** Очистить «Удалённые» во всех подписках. Вернёт число удалённых элементов. */
    fun emptyTrash(): Int {
        var n = 0
        for (f in feeds) {
            // deletedIds stays free of duplicates, matching deleteForever.
            for (item in f.trash) if (!f.deletedIds.contains(item.id)) f.deletedIds.add(item.id)
            // Count before clear, or it would always add zero.
            n += f.trash.size
            f.trash.clear()
        }
        return n
    }
}
