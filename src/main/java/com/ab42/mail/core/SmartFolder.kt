package com.ab42.mail.core

import android.content.SharedPreferences

/**
 * «Умная папка»: виртуальная папка в ряду вкладок аккаунтов. Настройки — общие,
 * а состав вычисляется из кэша по всем аккаунтам (кроме исключённых).
 */
object SmartFolder {
    // Состояние и правила умной папки
    val modes = listOf(
        "unread" to "Только непрочитанные",
        "all" to "Все письма",
        "flagged" to "Только помеченные",
        "unreadOrFlagged" to "Непрочитанные и помеченные",
    )

    val periods = listOf(
        0 to "За всё время",
        1 to "За сегодня",
        3 to "За 3 дня",
        7 to "За неделю",
        30 to "За месяц",
    )

    val kinds = listOf(
        FolderKind.INBOX to "Входящие",
        FolderKind.JUNK to "Спам",
        FolderKind.SENT to "Отправленные",
        FolderKind.DRAFTS to "Черновики",
        FolderKind.TRASH to "Корзина",
        FolderKind.ARCHIVE to "Архив",
        FolderKind.OTHER to "Остальные папки",
    )

    private val sp: SharedPreferences get() = Prefs.sp

    // Включена ли умная папка
    var enabled: Boolean
        get() = sp.getBoolean("smart_enabled", true)
        set(v) = sp.edit().putBoolean("smart_enabled", v).apply()

    // Название умной папки
    var title: String
        get() = sp.getString("smart_title", "")?.takeIf { it.isNotBlank() } ?: "Умная папка"
        set(v) = sp.edit().putString("smart_title", v.trim()).apply()

    // Позиция
    var position: Int
        get() = sp.getInt("smart_position", 0)
        set(v) {
            // Negative positions are stored as 0.
            sp.edit().putInt("smart_position", maxOf(0, v)).apply()
        }

    // Вид писем
    var mode: String
        get() {
            val m = sp.getString("smart_mode", "unread")
            // An unknown stored mode reads as "unread", the same as the else branch in matches().
            return if (m != null && modes.any { it.first == m }) m else "unread"
        }
        set(v) = sp.edit().putString("smart_mode", v).apply()

    // Период
    var days: Int
        get() = sp.getInt("smart_days", 0)
        set(v) = sp.edit().putInt("smart_days", v).apply()

    // Доп. ограничение вида писем
    var attachmentsOnly: Boolean
        get() = sp.getBoolean("smart_attachments", false)
        set(v) = sp.edit().putBoolean("smart_attachments", v).apply()

    // Доп. ограничение вида писем
    var fromBookOnly: Boolean
        get() = sp.getBoolean("smart_book", false)
        set(v) = sp.edit().putBoolean("smart_book", v).apply()

    // Показывать аккаунт-папку у письма
    var showLocation: Boolean
        get() = sp.getBoolean("smart_location", true)
        set(v) = sp.edit().putBoolean("smart_location", v).apply()

    // Активна: показывается ли список
    var active: Boolean
        get() = sp.getBoolean("smart_active", false)
        set(v) = sp.edit().putBoolean("smart_active", v).apply()

    // Непустые значения из строки настроек, разделённые запятой
    private fun readSet(key: String): MutableSet<String> {
        val s = sp.getString(key, null) ?: ""
        // Blank entries are dropped and duplicates collapse.
        return s.split(',').filter { it.isNotBlank() }.toMutableSet()
    }

    // По умолчанию — только «Входящие»
    var kindSet: Set<String>
        get() = if (sp.contains("smart_kinds")) readSet("smart_kinds") else setOf("INBOX")
        set(v) = sp.edit().putString("smart_kinds", v.joinToString(",")).apply()

    // Исключённые аккаунты по id
    var excluded: Set<String>
        get() = readSet("smart_excluded")
        set(v) = sp.edit().putString("smart_excluded", v.joinToString(",")).apply()

    // Попадает ли эта папка в умную папку
    fun includes(kind: FolderKind) = kindSet.contains(kind.name)

    // Добавляет или убирает папку из умной папки
    fun setKind(kind: FolderKind, on: Boolean) {
        val s = kindSet.toMutableSet()
        if (on) s.add(kind.name) else s.remove(kind.name)
        kindSet = s
    }

    // Попадает ли этот аккаунт в «умную» вкладку
    fun includesAccount(acc: Account) = !excluded.contains(acc.id)

    // Добавляет или убирает аккаунт из умной папки
    fun setAccount(acc: Account, on: Boolean) {
        val s = excluded.toMutableSet()
        if (on) s.remove(acc.id) else s.add(acc.id)
        excluded = s
    }

    // Текстовое описание для настроек
    val modeTitle: String get() = modes.firstOrNull { it.first == mode }?.second ?: modes[0].second
    /**
     * A day count not listed in periods is still given a title.
     */
    val periodTitle: String get() = periods.firstOrNull { it.first == days }?.second ?: "За $days дн."
    val kindsTitle: String
        get() {
            val chosen = kinds.filter { includes(it.first) }.joinToString(", ") { it.second }
            return chosen.ifEmpty { "папки не выбраны" }
        }

    // Ключ письма в умной папке
    fun key(accId: String, folder: String, uid: Long) = "$accId|$folder|$uid"

    // Позиция клампится к текущему числу аккаунтов, чтобы сохранённый индекс не уехал
    val index: Int get() = minOf(position, AccountStore.accounts.size)

    // Папки аккаунта, которые попадают в умную папку
    fun folders(acc: Account): List<FolderInfo> {
        // Excluded accounts contribute no folders, so their messages never appear.
        if (!includesAccount(acc)) return emptyList()
        return MailCache.folders(acc.id)
            .filter { includes(it.kind) }
            .sortedBy { it.kind.order }
    }

    // Проверка, что письмо подходит под фильтры умной папки
    private fun matches(m: MessageInfo, since: Long, book: Set<String>?): Boolean {
        val stateOk = when (mode) {
            "all" -> true
            "flagged" -> m.flagged
            "unreadOrFlagged" -> !m.seen || m.flagged
            else -> !m.seen
        }
        if (!stateOk || m.date < since) return false
        if (attachmentsOnly && !m.hasAttachments) return false
        // Both sides are trimmed and lowercased. An empty address book hides every message while
        // fromBookOnly is on.
        if (book != null && m.fromAddress.trim().lowercase() !in book) return false
        return true
    }

    // Содержимое умной папки со всех аккаунтов, кроме исключённых, сортировка по дате
    // `sticky` — ключи писем, которые остаются в списке, даже если уже не подходят под фильтры
    fun items(sticky: Set<String> = emptySet()): List<SmartRef> {
        // Zero or negative days means no lower date bound.
        val since = if (days <= 0) 0L else {
            val cal = java.util.Calendar.getInstance()
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0)
            cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
            // Midnight today, moved back days-1 days: 1 means from today's midnight, 3 means today
            // plus the two days before.
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1 - days)
            cal.timeInMillis
        }
        val book = if (fromBookOnly) AddressBook.contacts
            .map { it.email.trim().lowercase() }.toSet() else null

        val out = mutableListOf<SmartRef>()
        // Снимок списка аккаунтов
        for (acc in AccountStore.accounts.toList()) {
            // Message-IDs are deduplicated per account only, so the same message in two accounts
            // appears twice. The first folder in kind order wins, and messages with a blank
            // Message-ID are never merged.
            val seenMids = HashSet<String>()
            for (f in folders(acc)) {
                for (m in MailCache.messages(acc.id, f.fullName)) {
                    // Sticky keys bypass every filter, so a message that stops matching (for
                    // example, once it is read) stays listed. The key must match the format of
                    // key().
                    if (!matches(m, since, book) && key(acc.id, f.fullName, m.uid) !in sticky) continue
                    // Одно письмо могло попасть в несколько папок аккаунта (копия в Sent, архив) —
                    // показываем его один раз по Message-ID
                    if (m.messageId.isNotBlank() && !seenMids.add(m.messageId)) continue
                    out.add(SmartRef(acc, f, m))
                }
            }
        }
        val sorted = if (Prefs.newestFirst) out.sortedByDescending { it.m.date }
        else out.sortedBy { it.m.date }
        // The 500 cap applies after sorting, so it keeps the newest or the oldest messages
        // depending on Prefs.newestFirst.
        return sorted.take(500)
    }
}
