/*
 * Drives the main mail screen: a flat `items` list of folders, threads, messages, smart-folder
 * results and the "More" and "AddFolder" rows is built from the fields below, and taps and long
 * taps are routed by item type. `loadMore` pages older messages of the current folder into
 * `messages` and `MailCache`, and `refreshAll` checks every account through `MailSync` and
 * announces the result by speech and sound. A selection mode collects message uids, and a menu
 * hands them to `MessageOps`, whose completion callback clears the selection and reloads the
 * folder from the cache.
 */
package com.ab42.mail.ui

import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.MailSync
import javax.mail.Flags

class MainActivity : BaseActivity() {

    // ---- состояние ----
    private var account: Account? = null
    private var folder: FolderInfo? = null
    /**
     * Messages of the open folder gathered so far across pages; `loadMore` appends to it and
     * `selectedMessages` filters it.
     */
    private var messages = mutableListOf<MessageInfo>()
    /**
     * Rows as rendered; `click` and `longClick` index into it by position, so it must match what
     * is on screen.
     */
    private var items = listOf<Item>()
    private var hasMore = false

    /**
     * Uids of the selected messages; a uid is only matched against `messages` of the current
     * folder.
     */
    private val selected = mutableSetOf<Long>()
    private var selectMode = false

    // умные папки
    private var smart = false
    private val smartSelected = mutableSetOf<String>()

    // режим перемещения папки
    private var movingFolder: String? = null

    private lateinit var status: TextView

    /**
     * Smart mode has no paging, and a folder with sync disabled is refused with a spoken notice.
     */
    private fun loadMore() {
        if (smart) return
        val acc = account ?: return; val f = folder ?: return
        if (acc.syncDisabled(f.fullName)) { say("Синхронизация папки отключена"); return }
        // The next page is requested below the smallest loaded uid; with loaded uids 101..120 the
        // request starts from 101. With nothing loaded it returns silently.
        val oldest = messages.minByOrNull { it.uid } ?: return
        setStatus("Загружаю следующую страницу")
        bg({ MailClient.messages(acc, f.fullName, Prefs.pageSize, oldest.uid) }) { page ->
            val known = messages.map { it.uid }.toHashSet()
            messages.addAll(page.messages.filter { it.uid !in known })
            hasMore = page.hasMore
            MailCache.saveMessages(acc.id, f.fullName, messages)
            status.text = ""; render()
            // The spoken count is the raw page size, taken before duplicates are filtered out.
            say(if (page.messages.isEmpty()) "Больше писем нет" else "Загружено писем: ${page.messages.size}")
        }
    }

    /**
     * With `silentIfNone` set, a check that finds nothing stays quiet: no "no new mail" sound and
     * no summary.
     */
    private fun refreshAll(silentIfNone: Boolean = false) {
        setStatus("Проверка почты во всех ящиках…")
        Sounds.play(SoundEvent.REFRESH)
        bg({ MailSync.checkAll(this, false) }) { r ->
            for (acc in r.newByAccount.keys) Sounds.playAccount(acc)
            // With one new message, the sender and subject are spoken, and the mailbox title is
            // added only when more than one account exists. With 3 new messages split 2 and 1 over
            // two accounts, it reads "Новых писем: 3. A: 2. B: 1".
            val summary = when {
                r.total == 1 -> {
                    val (acc, l) = r.newByAccount.entries.first()
                    "Новое письмо от ${l[0].sender}: ${l[0].subjectText}" +
                        if (AccountStore.accounts.size > 1) ". Ящик ${acc.title}" else ""
                }
                r.total > 1 -> "Новых писем: ${r.total}. " +
                    r.newByAccount.entries.joinToString(". ") { (acc, l) -> "${acc.title}: ${l.size}" }
                else -> "Новых писем нет"
            }
            // Звук «нет новых писем» только при нетихой проверке
            if (r.total == 0 && !silentIfNone) Sounds.play(SoundEvent.NO_NEW_MAIL)
            if (r.total > 0 || !silentIfNone) say(summary)   // silentIfNone: объявляем только новые письма
            // Errors replace the status text, yet the folder list is still refreshed afterwards.
            if (r.errors.isNotEmpty()) setStatus("Ошибки: ${r.errors.joinToString("; ")}")
            else status.text = ""
            refreshFolder(true)   // обновление списка текущей папки
        }
    }

    private fun click(pos: Int) {
        when (val it = items.getOrNull(pos) ?: return) {
            is Item.Folder -> {
                val src = movingFolder
                // While a folder move is pending, tapping a folder swaps it with the one being
                // moved instead of opening it.
                if (src != null) swapFolder(it.f) else selectFolder(it.f)
            }
            is Item.Thread -> if (selectMode) toggleSelection(it.msgs) else toggleThread(it.key)
            is Item.Msg -> if (selectMode) toggleSelection(listOf(it.m)) else openMessage(it.m)
            is Item.SmartMsg -> if (selectMode) toggleSmartSelection(listOf(it.r)) else openSmart(it.r)
            Item.More -> loadMore()
            Item.AddFolder -> addFolder()
        }
    }

    // ---- множественное выделение ----

    private fun startSelection(msgs: List<MessageInfo>) {
        selectMode = true
        msgs.forEach { selected.add(it.uid) }
        render()
        say("Выделено: ${selected.size}. Нажатие на письмо выделяет его или снимает выделение")
    }

    private fun selectAllOnPage() {
        selectMode = true
        for (m in messages) selected.add(m.uid)
        render()
        say("Выделены все письма на странице: ${selected.size}")
    }

    private fun toggleSelection(msgs: List<MessageInfo>) {
        // If every message of the group is already selected, all of them are deselected. Otherwise
        // all of them are selected, so a partly selected thread becomes fully selected.
        val all = msgs.all { it.uid in selected }
        if (all) msgs.forEach { selected.remove(it.uid) } else msgs.forEach { selected.add(it.uid) }
        render()
        // The count word is spoken only for groups, such as threads with more than one message.
        val what = if (msgs.size == 1) "" else " ${Format.letters(msgs.size)}"
        say((if (all) "Снято выделение" else "Выделено") +
            what + ". Всего выделено: ${selected.size}")
    }

    private fun endSelection(announce: Boolean) {
        // Outside selection mode this does nothing, so there is no re-render and no announcement.
        if (!selectMode) return
        selectMode = false; selected.clear()
        smartSelected.clear()
        render()
        if (announce) say("Выделение снято")
    }

    private fun selectedMessages() = messages.filter { it.uid in selected }

    /** Действия над выделенными письмами. */
    private fun selectionActions() {
        if (smart) { smartSelectionActions(); return }
        val acc = account ?: return; val f = folder ?: return
        val msgs = selectedMessages()
        if (msgs.isEmpty()) { say("Ничего не выделено"); return }
        // Runs after an action completes: it leaves selection mode silently and reloads the
        // folder's messages from `MailCache` before rendering.
        val done: () -> Unit = {
            endSelection(false)
            messages = MailCache.messages(acc.id, f.fullName).toMutableList()
            render()
        }
        actions(
            "Выделено: ${Format.letters(msgs.size)}",
            listOf(
                "Отметить прочитанными" to {
                    MessageOps.setFlag(this, acc, f.fullName, msgs, Flags.Flag.SEEN, true, done)
                },
                "Отметить непрочитанными" to {
                    MessageOps.setFlag(this, acc, f.fullName, msgs, Flags.Flag.SEEN, false, done)
                },
                "Пометить" to {
                    MessageOps.setFlag(this, acc, f.fullName, msgs, Flags.Flag.FLAGGED, true, done)
                },
                "Снять пометку" to {
                    MessageOps.setFlag(this, acc, f.fullName, msgs, Flags.Flag.FLAGGED, false, done)
                },
                "Переместить в папку" to { MessageOps.move(this, acc, f, msgs, done) },
                (if (f.kind == FolderKind.JUNK) "Не спам" else "В спам") to {
                    MessageOps.spam(this, acc, f, msgs, done)
                },
                "Удалить" to { MessageOps.delete(this, acc, f, msgs, done) },
                "Выделить все на текущей странице" to { selectAllOnPage() },
                "Снять выделение" to { endSelection(true) }
            )
        )
    }

    // ---- контекстное действие (долгое нажатие) ----

    private fun longClick(pos: Int) {
        // The "More" and "AddFolder" rows have no long-press action.
        when (val it = items.getOrNull(pos) ?: return) {
            is Item.Folder -> folderActions(it.f)
            is Item.Msg -> messageActions(it.m)
            is Item.Thread -> threadActions(it)
            is Item.SmartMsg -> messageActionsFor(it.r.m, it.r.acc, it.r.folder, it.r)
            else -> {}
        }
    }
}
