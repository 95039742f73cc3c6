/*
 * Builds the rows of the mail list screen. The screen shows either the folder list or the current
 * folder's messages, and messages can be grouped into collapsible threads. buildItems turns the
 * state fields into a list of Item values, and rowOf maps each Item to a Row. A Row carries a
 * short text, a longer text with hints, a colour, an indent and an unread flag. The foldersOpen,
 * selectMode, selected and expandedThreads fields decide which items appear and how each is
 * labelled, so a change to any of them needs the list rebuilt.
 */
package com.ab42.mail.ui

import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Colors
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef

class MainActivity : BaseActivity() {

    private var folders: List<FolderInfo> = emptyList()
    private var folder: FolderInfo? = null
    private var foldersOpen = false
    private var messages: MutableList<MessageInfo> = mutableListOf()
    private var hasMore = false
    private var selectMode = false
    /**
     * Holds the uids of selected messages. rowOf checks it both for single messages and for the
     * count of selected messages in a thread.
     */
    private val selected = LinkedHashSet<Long>()
    /**
     * Holds keys produced by threadKey. Those keys depend on Prefs.threadsBySender, so switching
     * the grouping mode stops the stored keys from matching any group.
     */
    private val expandedThreads = LinkedHashSet<String>()
    private var movingFolder: String? = null
    private var smartItems: List<SmartRef> = emptyList()
    /**
     * Holds the SmartRef.key of each selected smart-folder message, which is separate from the
     * uid-based selected set.
     */
    private val smartSelected = LinkedHashSet<String>()

    /**
     * Joins the status flags, the sender or recipient, the subject, the optional date and the
     * attachment note with ", ". In Sent and Drafts the recipient replaces the sender, and a blank
     * recipient becomes a placeholder.
     */
    private fun messageText(m: MessageInfo, kind: FolderKind? = null): String {
        val p = mutableListOf<String>()
        if (!m.seen) p.add("Непрочитано")
        if (m.flagged) p.add("помечено")
        if (m.answered) p.add("отвечено")
        val who = if (kind == FolderKind.SENT || kind == FolderKind.DRAFTS) "кому: ${m.to.ifBlank { "не указано" }}" else m.sender
        if (Prefs.senderFirst) { p.add(who); p.add(m.subjectText) } else { p.add(m.subjectText); p.add(who) }
        if (Prefs.showDate) p.add(Format.date(m.date))
        if (m.hasAttachments) p.add("есть вложения")
        return p.joinToString(", ")
    }

    /** Ключ цепочки: по теме (без Re:/Fwd:) или по отправителю. */
    private fun threadKey(m: MessageInfo): String {
        return if (Prefs.threadsBySender) {
            // In Sent, messages group by recipient. Elsewhere they group by sender address,
            // falling back to the name when the address is blank. Lowercasing merges names that
            // differ only in case.
            val who = if (folder?.kind == FolderKind.SENT) m.to else m.fromAddress.ifBlank { m.fromName }
            "s:" + who.lowercase()
        } else {
            // Strips repeated reply and forward prefixes only at the start. For example, "Re:
            // Fwd[2]: Hello" becomes "hello", giving the key "c:hello". The "s:" and "c:" prefixes
            // keep sender keys and subject keys apart.
            val subj = m.subject.replace(Regex("(?i)^((re|fwd?|ответ|пересл)\\s*(\\[\\d+])?\\s*:\\s*)+"), "")
                .trim().lowercase()
            "c:" + subj
        }
    }

    private fun buildItems(): List<Item> {
        // Folder mode ignores messages and hasMore, and always ends the list with the add-folder
        // item.
        if (foldersOpen) return folders.map { Item.Folder(it) } + Item.AddFolder
        // Sorting happens before grouping. The LinkedHashMap therefore orders groups by their
        // first message in sorted order and keeps that order inside each group.
        val ms = (if (Prefs.newestFirst) messages.sortedByDescending { it.date } else messages.sortedBy { it.date })
        val out = mutableListOf<Item>()
        // В «Черновиках» цепочки не строим — всегда обычный список
        if (Prefs.threadsEnabled && folder?.kind != FolderKind.DRAFTS) {
            val groups = LinkedHashMap<String, MutableList<MessageInfo>>()
            for (m in ms) groups.getOrPut(threadKey(m)) { mutableListOf() }.add(m)
            for ((key, ms2) in groups) {
                // A group with one message stays a plain row, so an expanded key never applies to
                // it.
                if (ms2.size == 1) out.add(Item.Msg(ms2[0], false))
                else {
                    val open = expandedThreads.contains(key)
                    out.add(Item.Thread(key, ms2, open))
                    // An expanded thread is followed by its messages, marked as in-thread, which
                    // rowOf indents.
                    if (open) ms2.forEach { out.add(Item.Msg(it, true)) }
                }
            }
        } else ms.forEach { out.add(Item.Msg(it, false)) }
        // The load-more item always comes last.
        if (hasMore) out.add(Item.More)
        return out
    }

    private fun smartLocation(r: SmartRef): String {
        if (!SmartFolder.showLocation) return ""
        var t = ""
        if (AccountStore.accounts.size > 1) t += ", ящик ${r.acc.boxName.ifBlank { r.acc.email }}"
        // Each part starts with ", ", so the result is appended straight after the message text.
        // The folder part is shown when several kinds are combined or when the folder is not
        // INBOX.
        if (SmartFolder.kindSet.size > 1 || r.folder.kind != FolderKind.INBOX) t += ", папка ${r.folder.title}"
        return t
    }

    private fun rowOf(item: Item): Row = when (item) {
        is Item.SmartMsg -> {
            val m = item.r.m
            val sel = if (selectMode && item.r.key in smartSelected) "Выделено, " else ""
            val text = sel + messageText(m, item.r.folder.kind) + smartLocation(item.r)
            Row(text, text, if (m.seen) Colors.text else Colors.unread, unread = !m.seen)
        }
        is Item.Folder -> {
            val cur = item.f.fullName == folder?.fullName
            val moving = if (item.f.fullName == movingFolder) "Выбрана для перемещения, " else ""
            val text = folderText(item.f)
            Row(text, moving + text + if (cur) ", выбрана" else "", Colors.folder, unread = cur)
        }
        Item.AddFolder -> Row("Добавить папку", "Добавить папку, кнопка", Colors.text, unread = true)
        Item.More -> Row("Загрузить ещё письма", "Загрузить ещё письма, кнопка", Colors.text, unread = true)
        is Item.Thread -> {
            // Thread items are built only from groups of two or more messages, so maxByOrNull
            // finds a message here.
            val newest = item.msgs.maxByOrNull { it.date }!!
            val unread = item.msgs.count { !it.seen }
            // При группировке по отправителю показываем отправителя, иначе — тему
            val label = if (Prefs.threadsBySender) newest.sender else newest.subjectText
            val n = Format.letters(item.msgs.size)
            val unrTxt = if (unread > 0) ", непрочитанных $unread" else ""
            val flag = if (item.msgs.any { it.flagged }) ", помечено" else ""
            val core = "Цепочка: $label, $n$unrTxt$flag"
            val selCount = item.msgs.count { it.uid in selected }
            // No prefix is added outside select mode or when nothing is selected. A fully selected
            // thread says "Выделено", and a partial one gives a count, for example "Выделено 2 из
            // 5, ".
            val selPrefix = if (!selectMode || selCount == 0) ""
                else if (selCount == item.msgs.size) "Выделено, "
                else "Выделено $selCount из ${item.msgs.size}, "
            val hint = if (selectMode) {
                if (item.expanded) "развёрнута, нажмите, чтобы выделить всю цепочку"
                else "свёрнута, нажмите, чтобы выделить всю цепочку"
            } else if (item.expanded) "развёрнута, нажмите, чтобы свернуть"
            else "свёрнута, нажмите, чтобы развернуть"
            val latest = if (Prefs.threadsBySender) "последнее: ${newest.subjectText}, ${Format.date(newest.date)}"
                else "последнее от ${newest.sender}, ${Format.date(newest.date)}"
            // The short text only states whether the thread is expanded. The long text replaces
            // that with the tap hint.
            Row(selPrefix + core + ", " + (if (item.expanded) "развёрнута" else "свёрнута") + ". " + latest,
                selPrefix + core + ", " + hint + ". " + latest, Colors.thread, unread = true)
        }
        is Item.Msg -> {
            val sel = if (selectMode && item.m.uid in selected) "Выделено, " else ""
            val text = sel + messageText(item.m)
            Row(text, if (item.inThread) "$text, в цепочке" else text, if (item.m.seen) Colors.text else Colors.unread,
                indent = if (item.inThread) 1 else 0, unread = !item.m.seen)
        }
    }

    /**
     * For example, 3 unread out of 10 gives "title, новых 3, всего" followed by
     * Format.letters(10). An empty folder gives "пусто" instead.
     */
    private fun smartFolderText(): String {
        val unread = smartItems.count { !it.m.seen }
        val parts = mutableListOf(SmartFolder.title)
        if (unread > 0) parts.add("новых $unread")
        parts.add(if (smartItems.isEmpty()) "пусто" else "всего ${Format.letters(smartItems.size)}")
        return parts.joinToString(", ")
    }

}
