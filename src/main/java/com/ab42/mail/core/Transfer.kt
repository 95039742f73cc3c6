/*
 * Builds and reads a JSON settings-transfer document. export gathers the requested sections from
 * the account, template, address-book, RSS, sender-folder, smart-folder and preference stores into
 * one object tagged with format, version and source. import_ writes the requested sections back
 * into those same stores. check rejects an object whose format tag differs, and present lists
 * which known sections an object contains. Import merges rather than replaces: matching accounts,
 * templates and feeds are left mostly untouched while new ones are appended, and the account,
 * template, address-book and RSS sections call their store's save themselves.
 */
package com.ab42.mail.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Перенос настроек через файл формата ab42mail-transfer v1 (поле source: "android").
 * Пароли не переносятся.
 */
object Transfer {
    /**
     * Written into every export and compared exactly by check, so a file with any other value in
     * format is refused before import.
     */
    const val FORMAT = "ab42mail-transfer"

    /** Разделы файла: ключ и подпись. */
    val sections: List<Pair<String, String>> = listOf(
        "accounts" to "Почтовые ящики (без паролей)",
        "templates" to "Шаблоны",
        "addressBook" to "Адресная книга",
        "rss" to "RSS-ленты",
        "senderFolders" to "Папки для отправителей",
        "smartFolder" to "Умная папка",
        "settings" to "Общие настройки (список писем, цепочки, удаление, проверка почты, звуки)"
    )

    /**
     * Maps each Security value to the lowercase token stored in the file; the when covers all
     * three constants, so it has no default branch.
     */
    private fun sec(s: Security): String = when (s) {
        Security.SSL -> "ssl"
        Security.STARTTLS -> "starttls"
        Security.NONE -> "none"
    }

    /**
     * Reverse of the token mapping, case-insensitive: "STARTTLS" gives STARTTLS, while any unknown
     * or empty value, such as "tls" or a missing field read as "", falls back to SSL.
     */
    private fun sec(s: String): Security = when (s.lowercase()) {
        "starttls" -> Security.STARTTLS
        "none" -> Security.NONE
        else -> Security.SSL
    }

    // ─── Экспорт ─────────────────────────────────────────────────────────────

    fun export(keys: Set<String>): JSONObject {
        // The header fields are written whatever keys contains, so even an empty key set yields a
        // file that passes check.
        val o = JSONObject()
            .put("format", FORMAT).put("version", 1).put("source", "android")

        // One object per stored account, with security as text tokens and folder lists as arrays;
        // no password field is written, and import_ reads back these same field names.
        if ("accounts" in keys) o.put("accounts", JSONArray().apply {
            for (a in AccountStore.accounts) put(JSONObject()
                .put("email", a.email).put("provider", a.provider)
                .put("userName", a.userName).put("senderName", a.senderName)
                .put("boxName", a.boxName).put("showAddress", a.showAddress)
                .put("imapHost", a.imapHost).put("imapPort", a.imapPort).put("imapSecurity", sec(a.imapSecurity))
                .put("smtpHost", a.smtpHost).put("smtpPort", a.smtpPort).put("smtpSecurity", sec(a.smtpSecurity))
                .put("saveSentCopy", a.saveSentCopy).put("signature", a.signature).put("enabled", a.enabled)
                .put("emptyTrashOnExit", a.emptyTrashOnExit)
                .put("noSyncFolders", JSONArray(a.noSyncFolders))
                .put("folderOrder", JSONArray(a.folderOrder))
            )
        })

        if ("templates" in keys) o.put("templates", JSONArray().apply {
            for (t in TemplateStore.templates) put(JSONObject()
                .put("name", t.name).put("text", t.text).put("atStart", t.atStart))
        })

        if ("addressBook" in keys) o.put("addressBook", JSONArray().apply {
            for (c in AddressBook.contacts) put(JSONObject().put("name", c.name).put("email", c.email))
        })

        if ("rss" in keys) o.put("rss", JSONArray().apply {
            for (f in RssStore.feeds) put(JSONObject()
                .put("url", f.url).put("title", f.title).put("customTitle", f.customTitle)
                .put("notify", f.notify).put("group", f.group))
        })

        // Sender-folder rules hold an account id, but the file stores that account's email
        // instead, and import maps it back by email.
        if ("senderFolders" in keys) o.put("senderFolders", JSONArray().apply {
            for (r in SenderFolders.all) {
                // A rule whose account id no longer resolves is skipped silently rather than
                // exported with an empty account.
                val acc = AccountStore.find(r.accountId) ?: continue
                put(JSONObject().put("account", acc.email).put("sender", r.sender)
                    .put("folder", r.folder).put("folderName", r.folderName))
            }
        })

        // Exclusions are exported as the emails of accounts for which includesAccount is false,
        // and folder kinds are exported in lowercase; import reverses both conversions.
        if ("smartFolder" in keys) o.put("smartFolder",
            JSONObject()
                .put("enabled", SmartFolder.enabled).put("title", SmartFolder.title)
                .put("position", SmartFolder.position).put("mode", SmartFolder.mode)
                .put("days", SmartFolder.days)
                .put("kinds", JSONArray(SmartFolder.kindSet.map { it.lowercase() }))
                .put("excluded", JSONArray(
                    AccountStore.accounts.filter { !SmartFolder.includesAccount(it) }.map { it.email }))
                .put("attachmentsOnly", SmartFolder.attachmentsOnly)
                .put("fromBookOnly", SmartFolder.fromBookOnly)
                .put("showLocation", SmartFolder.showLocation)
        )

        // Every preference value is written as it stands; the clamping of volume and interval
        // happens only on import.
        if ("settings" in keys) o.put("settings",
            JSONObject()
                .put("rssGroupBySite", Prefs.rssGroupBySite)
                .put("threadsEnabled", Prefs.threadsEnabled)
                .put("threadsBySender", Prefs.threadsBySender)
                .put("newestFirst", Prefs.newestFirst)
                .put("senderFirst", Prefs.senderFirst)
                .put("showDate", Prefs.showDate)
                .put("markReadOnOpen", Prefs.markReadOnOpen)
                .put("confirmDelete", Prefs.confirmDelete)
                .put("protectFlagged", Prefs.protectFlagged)
                .put("replyAboveQuote", Prefs.replyAboveQuote)
                .put("collectAddresses", Prefs.collectAddresses)
                .put("rememberSenderFolder", Prefs.rememberSenderFolder)
                .put("rssWithMail", Prefs.rssWithMail)
                .put("checkOnStart", Prefs.checkOnStart)
                .put("checkInterval", Prefs.checkInterval)
                .put("soundsEnabled", Prefs.soundsEnabled)
                .put("soundVolume", Prefs.soundVolume)
        )
        return o
    }

    // ─── Импорт ──────────────────────────────────────────────────────────────

    /** Какие разделы есть в файле. */
    fun present(o: JSONObject): List<Pair<String, String>> =
        sections.filter { o.has(it.first) }

    /**
     * Only the format tag is checked; version and source are not examined here.
     */
    fun check(o: JSONObject) {
        if (o.optString("format") != FORMAT)
            throw IllegalArgumentException("Это не файл переноса настроек Почты ab42")
    }

    /**
     * Converts a possibly missing array into a mutable list of its non-empty strings, so a null
     * array gives an empty list and ["INBOX", "", "Spam"] gives [INBOX, Spam].
     */
    private fun strings(a: JSONArray?): MutableList<String> =
        if (a == null) mutableListOf() else List(a.length()) { a.optString(it) }
            .filter { it.isNotEmpty() }.toMutableList()

    /** Дополнительные настройки ящика из записи файла — общий хвост обоих путей импорта. */
    private fun applyExtras(acc: Account, j: JSONObject) {
        // Each field is replaced only when its key is present, so a record without folderOrder
        // keeps the account's current order.
        if (j.has("emptyTrashOnExit")) acc.emptyTrashOnExit = j.optBoolean("emptyTrashOnExit")
        if (j.has("noSyncFolders")) acc.noSyncFolders = strings(j.optJSONArray("noSyncFolders"))
        if (j.has("folderOrder")) acc.folderOrder = strings(j.optJSONArray("folderOrder"))
    }

    /** Загружает разделы из файла; возвращает краткий отчёт о том, что взято. */
    fun import_(o: JSONObject, keys: Set<String>): String {
        val report = mutableListOf<String>()

        if ("accounts" in keys) {
            o.optJSONArray("accounts")?.also { arr ->
                var n = 0; var updated = 0
                // getJSONObject throws if an element is not an object, and that exception leaves
                // import_ after any earlier sections have already been applied.
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    val email = j.optString("email").trim()
                    // Ящик ищется по адресу без учёта регистра.
                    val existing = AccountStore.accounts.firstOrNull {
                        it.email.equals(email, true)
                    }
                    // A known account is never recreated or overwritten; it counts as updated only
                    // when the record carries at least one extra field.
                    if (existing != null) {
                        // Уже есть — обновляем только дополнительные настройки,
                        // если они есть в записи.
                        if (j.has("emptyTrashOnExit") || j.has("noSyncFolders") || j.has("folderOrder")) {
                            applyExtras(existing, j)
                            updated++
                        }
                        continue
                    }
                    // A new account needs at least an '@'; records without one are dropped without
                    // being counted.
                    if (!email.contains('@')) continue
                    // Missing fields take defaults: port 993 for IMAP, 465 for SMTP, SSL for both
                    // security values, and true for showAddress, saveSentCopy and enabled.
                    val acc = Account(
                        email = email,
                        provider = j.optString("provider", Providers.MANUAL),
                        userName = j.optString("userName"),
                        senderName = j.optString("senderName"),
                        boxName = j.optString("boxName"),
                        showAddress = j.optBoolean("showAddress", true),
                        imapHost = j.optString("imapHost"), imapPort = j.optInt("imapPort", 993),
                        imapSecurity = sec(j.optString("imapSecurity")),
                        smtpHost = j.optString("smtpHost"), smtpPort = j.optInt("smtpPort", 465),
                        smtpSecurity = sec(j.optString("smtpSecurity")),
                        saveSentCopy = j.optBoolean("saveSentCopy", true),
                        signature = j.optString("signature"),
                        enabled = j.optBoolean("enabled", true))
                    // Applies the same optional extras as for an existing account, so both paths
                    // read noSyncFolders and folderOrder identically.
                    applyExtras(acc, j)
                    AccountStore.accounts.add(acc)
                    n++
                }
                // Saved separately from the new-account case, so edits to existing accounts are
                // persisted even when nothing was added.
                if (updated > 0) { AccountStore.save()
                    report += "настройки существующих ящиков: $updated" }
                if (n > 0) {
                    AccountStore.save()
                    // If the current account id no longer resolves, the first account is selected;
                    // the list cannot be empty here because n > 0 means at least one was just
                    // added.
                    if (AccountStore.find(Prefs.currentAccountId) == null)
                        Prefs.currentAccountId = AccountStore.accounts.first().id
                    report += "почтовых ящиков: $n (введите для них пароли в «Настройки» → «Аккаунты»)"
                }
            }
        }

        if ("templates" in keys) {
            o.optJSONArray("templates")?.also { arr ->
                var n = 0
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    val text = j.optString("text")
                    // Duplicates are detected by exact text, not by name, and blank text is never
                    // imported.
                    if (text.isBlank() || TemplateStore.templates.any { it.text == text }) continue
                    // A missing name becomes a number based on the list size at that moment: with
                    // two templates stored, the next unnamed one is "Шаблон 3".
                    TemplateStore.templates += Template(
                        name = j.optString("name").ifBlank { "Шаблон ${TemplateStore.templates.size + 1}" },
                        text = text, atStart = j.optBoolean("atStart", true))
                    n++
                }
                if (n > 0) { TemplateStore.save(); report += "шаблонов: $n" }
            }
        }

        if ("addressBook" in keys) {
            o.optJSONArray("addressBook")?.also { arr ->
                val before = AddressBook.contacts.size
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    // The result of add is not checked, so the import count comes only from the
                    // change in list size.
                    AddressBook.add(j.optString("name"), j.optString("email"), false)
                }
                // Saved unconditionally, even when the array added nothing.
                AddressBook.save()
                // With 10 contacts before and 13 after, the report says 3, so records that add did
                // not append are never counted.
                val n = AddressBook.contacts.size - before
                if (n > 0) report += "адресов: $n"
            }
        }

        if ("rss" in keys) {
            o.optJSONArray("rss")?.also { arr ->
                var n = 0
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    val url = j.optString("url")
                    if (url.isBlank()) continue
                    // Feeds match by URL ignoring case, so an existing feed absorbs a record that
                    // differs only in letter case.
                    val existing = RssStore.feeds.firstOrNull { it.url.equals(url, true) }
                    if (existing != null) {
                        // Уже есть такая лента — обновляется только её группа.
                        if (j.has("group")) existing.group = j.optString("group")
                        continue
                    }
                    RssStore.feeds += RssFeed(
                        url = url, title = j.optString("title"),
                        customTitle = j.optBoolean("customTitle"),
                        notify = j.optBoolean("notify", true),
                        group = j.optString("group")); n++
                }
                // Saved even when n is 0, because group changes to existing feeds must also be
                // persisted.
                RssStore.save()
                if (n > 0) report += "RSS-лент: $n"
            }
        }

        // Папки для отправителей сопоставляются с ящиком по адресу.
        // Если ящика с таким адресом нет — запись пропускается.
        if ("senderFolders" in keys) {
            o.optJSONArray("senderFolders")?.also { arr ->
                var n = 0
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    // The account is matched by email ignoring case; a rule for an account not
                    // present on this device is skipped.
                    val acc = AccountStore.accounts
                        .firstOrNull { it.email.equals(j.optString("account"), true) } ?: continue
                    SenderFolders.remember(
                        acc.id, j.optString("sender"),
                        j.optString("folder"), j.optString("folderName"))
                    // Every call to remember is counted, whether or not it replaces an earlier
                    // rule for the same sender.
                    n++
                }
                if (n > 0) report += "папок для отправителей: $n"
            }
        }

        // Each field is applied only if present, and the section is reported as loaded even when
        // the object is empty.
        if ("smartFolder" in keys) {
            o.optJSONObject("smartFolder")?.also { s ->
                if (s.has("enabled")) SmartFolder.enabled = s.optBoolean("enabled")
                if (s.has("title")) SmartFolder.title = s.optString("title")
                if (s.has("position")) SmartFolder.position = s.optInt("position")
                if (s.has("mode")) SmartFolder.mode = s.optString("mode")
                if (s.has("days")) SmartFolder.days = s.optInt("days")
                if (s.has("kinds")) {
                    // Kinds from the file are uppercased and kept only if they equal a FolderKind
                    // name, so ["inbox", "bogus"] yields {INBOX}, and the set follows the enum's
                    // order.
                    val kinds = strings(s.optJSONArray("kinds")).map { it.uppercase() }
                    SmartFolder.kindSet = FolderKind.values()
                        .map { it.name }.filter { it in kinds }.toSet()
                }
                if (s.has("excluded")) {
                    val ex = strings(s.optJSONArray("excluded")).map { it.lowercase() }
                    // Every current account is set, not just those named in the file: any account
                    // whose lowercased email is missing from the exclusion list becomes included.
                    for (a in AccountStore.accounts)
                        SmartFolder.setAccount(a, a.email.lowercase() !in ex)
                }
                if (s.has("attachmentsOnly")) SmartFolder.attachmentsOnly = s.optBoolean("attachmentsOnly")
                if (s.has("fromBookOnly")) SmartFolder.fromBookOnly = s.optBoolean("fromBookOnly")
                if (s.has("showLocation")) SmartFolder.showLocation = s.optBoolean("showLocation")
                report += "настройки умной папки"
            }
        }

        if ("settings" in keys) {
            o.optJSONObject("settings")?.also { s ->
                fun b(k: String, set: (Boolean) -> Unit) {
                    // Sets a boolean preference only when its key exists, so a partial settings
                    // object leaves the other preferences as they are.
                    if (s.has(k)) set(s.optBoolean(k))
                }
                b("rssGroupBySite") { Prefs.rssGroupBySite = it }
                b("threadsEnabled") { Prefs.threadsEnabled = it }
                b("threadsBySender") { Prefs.threadsBySender = it }
                b("newestFirst") { Prefs.newestFirst = it }
                b("senderFirst") { Prefs.senderFirst = it }
                b("showDate") { Prefs.showDate = it }
                b("markReadOnOpen") { Prefs.markReadOnOpen = it }
                b("confirmDelete") { Prefs.confirmDelete = it }
                b("protectFlagged") { Prefs.protectFlagged = it }
                b("replyAboveQuote") { Prefs.replyAboveQuote = it }
                b("collectAddresses") { Prefs.collectAddresses = it }
                b("rememberSenderFolder") { Prefs.rememberSenderFolder = it }
                b("rssWithMail") { Prefs.rssWithMail = it }
                b("checkOnStart") { Prefs.checkOnStart = it }
                b("soundsEnabled") { Prefs.soundsEnabled = it }
                // Volume is clamped to 10..100, so 5 becomes 10 and 150 becomes 100; the default
                // of 80 applies only when the value cannot be read as an int.
                if (s.has("soundVolume")) Prefs.soundVolume =
                    s.optInt("soundVolume", 80).coerceIn(10, 100)
                if (s.has("checkInterval")) {
                    val m = s.optInt("checkInterval", 15)
                    // Rounds the interval up to a fixed step: 0 or below gives 0, 7 gives 15, 45
                    // gives 60, 90 gives 120, and anything above 120 (such as 500) gives 240.
                    Prefs.checkInterval = when {
                        m <= 0 -> 0; m <= 15 -> 15; m <= 30 -> 30
                        m <= 60 -> 60; m <= 120 -> 120; else -> 240
                    }
                }
                // Like the smart-folder section, this is reported whenever the object exists, even
                // if it held no known keys.
                report += "общие настройки"
            }
        }

        // Sections that added nothing leave no entry, so an import with no effect returns the
        // fixed "nothing new" message rather than an empty list.
        return if (report.isEmpty()) "Нового для загрузки нет" else "Загружено: " + report.joinToString(", ")
    }
}
