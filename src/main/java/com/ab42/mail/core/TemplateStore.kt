/*
 * Keeps one shared in-memory list of templates. init fills it from templates.json, and save writes
 * it back to that file, so init must run before save.
 */
package com.ab42.mail.core

import android.content.Context
import org.json.JSONArray
import java.io.File

/** Шаблоны текста писем. Хранятся в templates.json. */
object TemplateStore {
    private lateinit var file: File
    val templates = mutableListOf<Template>()

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "templates.json")
        load(Json.readArray(file))
    }

    fun load(a: JSONArray) {
        // Clearing first makes load replace the list instead of appending to it.
        templates.clear()
        for (i in 0 until a.length()) templates.add(Template.fromJson(a.getJSONObject(i)))
    }

    fun toJson(): JSONArray =
        JSONArray().apply { templates.forEach { put(it.toJson()) } }

    fun save() = Json.write(file, toJson().toString())
}
