/*
 * Keeps an in-memory contact list mirrored to a JSON file in app storage. init loads the file and
 * must run before save, add or remove, because they write to the lateinit file. Address-list text
 * is split on commas or semicolons outside quotes and angle brackets, then parsed into name and
 * email pairs and merged through add.
 */
package com.ab42.mail.core

import android.content.Context
import java.io.File
import org.json.JSONArray

object AddressBook {
    val contacts = mutableListOf<Contact>()
    private lateinit var file: File
    /**
     * init replaces the whole list with the file's contents. Calling save before init throws
     * UninitializedPropertyAccessException.
     */
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "addressbook.json")
        val a = Json.readArray(file)
        contacts.clear()
        for (i in 0 until a.length()) contacts.add(Contact.fromJson(a.getJSONObject(i)))
    }
    fun save() { val a = JSONArray(); contacts.forEach { a.put(it.toJson()) }; Json.write(file, a.toString()) }
    fun contains(email: String) = contacts.any { it.email.equals(email.trim(), true) }
    fun add(name: String, email: String, save: Boolean = true) {
        val e = email.trim(); if (!e.contains('@')) return
        val ex = contacts.firstOrNull { it.email.equals(e, true) }
        // An existing contact's name is filled in only when it is blank, so a stored name is never
        // overwritten.
        if (ex == null) contacts.add(Contact(name.trim(), e)) else if (ex.name.isBlank() && name.isNotBlank()) ex.name = name.trim()
        // Sorting is by lowercase name, or by email when the name is blank.
        if (contacts.size > 1) contacts.sortBy { (it.name.ifBlank { it.email }).lowercase() }
        if (save) save()
    }
    fun remove(email: String) = contacts.removeAll { it.email.equals(email.trim(), true) }.also { if (it) save() }
    fun parse(list: String): List<Pair<String, String>> {
        val r = mutableListOf<Pair<String, String>>()
        for (p in split(list)) {
            val s = p.trim(); if (s.isEmpty()) continue
            val lt = s.lastIndexOf('<'); val gt = s.lastIndexOf('>')
            if (lt >= 0 && gt > lt) r.add(Pair(s.substring(0, lt).trim().trim('"'), s.substring(lt + 1, gt).trim())) else r.add(Pair("", s))
        }
        return r
    }
    fun split(list: String): List<String> {
        val res = mutableListOf<String>(); var cur = StringBuilder(); var quoted = false; var angle = false
        for (ch in list) {
            when (ch) {
                '"' -> quoted = !quoted
                '<' -> angle = true
                '>' -> angle = false
            }
            // "\"Lee, Ann\" <a@x>; b@y" splits into two pieces, and the quote characters stay in
            // them. A trailing separator adds an empty last piece, which parse skips.
            if ((ch == ',' || ch == ';') && !quoted && !angle) { res.add(cur.toString()); cur = StringBuilder() } else cur.append(ch)
        }
        res.add(cur.toString()); return res
    }
    /**
     * Each pair is added without saving, and the file is written once at the end.
     */
    fun addFromList(list: String) { for ((n, e) in parse(list)) add(n, e, false); save() }
}
