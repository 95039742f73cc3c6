package com.ab42.mail.core

import android.content.Context
import java.io.File
import org.json.JSONArray

// Список аккаунтов хранится в одном файле accounts.json (с шифрованными паролями)
object AccountStore {
    private lateinit var file: File
    private val accountList = mutableListOf<Account>()
    /**
     * The live list: callers add, remove and reorder through it, and each Account is mutable.
     * Changes are written to disk only by save().
     */
    val accounts: MutableList<Account> get() = accountList

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "accounts.json")
        val arr = Json.readArray(file)
        accountList.clear()
        for (i in 0 until arr.length()) accountList.add(Account.fromJson(arr.getJSONObject(i)))
    }

    @Synchronized
    fun save() {
        val arr = JSONArray()
        for (a in accountList) arr.put(a.toJson())
        Json.write(file, arr.toString())
    }

    fun find(id: String?): Account? = accountList.find { it.id == id }

    /**
     * Falls back to the first account when the stored id is unset or unknown, and gives null when
     * there are no accounts.
     */
    val current: Account? get() = find(Prefs.currentAccountId) ?: accountList.firstOrNull()
}
