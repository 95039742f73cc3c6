/*
 * Holds one feed's settings, its current items, its trashed items and the ids of deleted items,
 * and converts all of it to and from org.json objects. toJson writes each field under a fixed key
 * and nests RssItem.toJson for both item lists. fromJson reads the same keys back with opt
 * getters, so absent keys fall back to defaults instead of throwing.
 */
package com.ab42.mail.core

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class RssFeed(
    var id: String = UUID.randomUUID().toString(),
    var url: String = "",
    var title: String = "",
    var customTitle: Boolean = false,
    var notify: Boolean = true,
    var sound: String = "",
    var items: MutableList<RssItem> = mutableListOf(),
    var trash: MutableList<RssItem> = mutableListOf(),
    var deletedIds: MutableList<String> = mutableListOf(),
    var updated: Long = 0,
    var error: String = "",
    var group: String = ""
) {
    /**
     * Falls back to the url when the title is blank, so a title of only spaces shows the url.
     */
    val name: String get() = title.ifBlank { url }

    /**
     * Counts unread entries in items only; entries in trash are never counted.
     */
    val unread: Int get() = items.count { !it.read }

    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("url", url)
            .put("title", title)
            .put("custom", customTitle)
            .put("notify", notify)
            .put("sound", sound)
            .put("updated", updated)
            .put("error", error)
            .put("items", JSONArray().apply {
                items.forEach { put(it.toJson()) }
            })
            .put("trash", JSONArray().apply {
                trash.forEach { put(it.toJson()) }
            })
            .put("deleted", JSONArray().apply {
                deletedIds.forEach { put(it) }
            })
            .put("group", group)

    companion object {
        // A missing array gives an empty list; any element that is not a JSON object makes
        // getJSONObject throw.
        private fun items(a: JSONArray?): MutableList<RssItem> =
            a?.let { ArrayList<RssItem>(a.length()).apply {
                for (i in 0 until a.length()) add(RssItem.fromJson(a.getJSONObject(i)))
            }} ?: mutableListOf()

        // notify defaults to true when absent, matching the constructor; a missing id becomes an
        // empty string from optString, not a fresh UUID.
        fun fromJson(o: JSONObject) =
            RssFeed(
                o.optString("id"),
                o.optString("url"),
                o.optString("title"),
                o.optBoolean("custom"),
                o.optBoolean("notify", true),
                o.optString("sound"),
                items(o.optJSONArray("items")),
                items(o.optJSONArray("trash")),
                o.optJSONArray("deleted")?.let { a -> ArrayList<String>(a.length()).apply {
                    for (i in 0 until a.length()) add(a.getString(i))
                }} ?: mutableListOf(),
                o.optLong("updated"),
                o.optString("error"),
                o.optString("group"))
    }
}
