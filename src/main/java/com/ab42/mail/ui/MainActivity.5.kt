/*
 * Drives the main mail list screen: the folder panel, expanding and collapsing threads, opening
 * messages and the per-message action menu. Every handler first changes shared state, such as the
 * open folder, cached messages, expanded thread keys or selection sets. It then calls render() to
 * rebuild items, and finally moves focus and speaks a status line. The menu actions reload data
 * through a shared callback, so the list reflects any flag, move or delete change. In smart mode
 * some handlers go to the smart-folder versions instead.
 */
package com.ab42.mail.ui

import android.content.Intent
import android.widget.ListView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.core.SmartRef
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import javax.mail.Flags

// Members declared in other parts of this class, used here:
//   private fun render()
//   private fun refreshFolder(clear: Boolean = …, fetch: Boolean)
//   private fun startSelection(msgs: List<MessageInfo>)
//   private fun selectAllOnPage()
//   private fun toggleSelection(msgs: List<MessageInfo>)
//   private fun loadSmart()
//   private fun openSmart(r: SmartRef)
//   private fun startSmartSelection(refs: List<SmartRef>)
//   private fun toggleSmartSelection(refs: List<SmartRef>)
//   private fun selectAllSmart()
//   private fun smartMenu()
//   private abstract class Item
class MainActivity : BaseActivity() {
    /**
     * When true, render shows the folder list instead of messages. Closing the list also clears
     * movingFolder.
     */
    private var foldersOpen = false
    private var folders: List<FolderInfo> = emptyList()

    private lateinit var listView: ListView
    private lateinit var adapter: RowAdapter
    private var items: List<Item> = emptyList()
    private var account: Account? = null
    private var folder: FolderInfo? = null
    private var messages: MutableList<MessageInfo> = mutableListOf()
    private var hasMore = false
    private var smart = false
    /**
     * Keys of SmartRef entries selected in smart mode. The linked set keeps them in the order they
     * were selected.
     */
    private val smartSelected = linkedSetOf<String>()

    /** Раскрытые цепочки (ключ цепочки). */
    private val expandedThreads = mutableSetOf<String>()

    /** Режим выделения писем и набор выделенных UID. */
    private var selectMode = false
    /**
     * UIDs of selected messages in the current folder. selectFolder clears this set, so a
     * selection never carries over to another folder.
     */
    private val selected = mutableSetOf<Long>()

    private var movingFolder: String? = null

    /**
     * Flips the thread key in expandedThreads, then rebuilds rows. Focus only moves if the thread
     * row is still present afterwards. If it is not, idx is -1 and focus is left alone.
     */
    private fun toggleThread(key: String) {
        val willOpen = key !in expandedThreads
        if (willOpen) expandedThreads.add(key) else expandedThreads.remove(key)
        Sounds.play(SoundEvent.THREAD)
        render()
        // The index must be looked up after render(). Expanding a thread inserts message rows,
        // which shift the position of every row below it.
        val idx = items.indexOfFirst { it is Item.Thread && it.key == key }
        say(if (willOpen) "Цепочка развёрнута" else "Цепочка свёрнута")
        if (idx >= 0) {
            adapter.focused = idx
            focusRow(listView, idx)
        }
    }

    // ---- Папки ----

    private fun toggleFolders() {
        // In smart mode the folder button opens the smart menu instead, and foldersOpen stays
        // unchanged.
        if (smart) {
            smartMenu(); return
        }
        foldersOpen = !foldersOpen
        if (!foldersOpen) movingFolder = null
        render()
        if (foldersOpen) {
            say("Список папок открыт, папок: ${folders.size}")
            adapter.focused = 0
            focusRow(listView, 0)
        } else {
            say("Список папок закрыт")
        }
    }

    /**
     * Saves the folder choice and resets thread expansion and selection. It shows the cached
     * messages at once, then calls refreshFolder to update them from the server. The resets come
     * before render() so that state from the previous folder is never drawn. Nothing happens if no
     * account is set.
     */
    private fun selectFolder(f: FolderInfo) {
        val acc = account ?: return
        foldersOpen = false
        folder = f
        Prefs.setCurrentFolder(acc.id, f.fullName)
        expandedThreads.clear()
        selectMode = false
        selected.clear()
        messages = MailCache.messages(acc.id, f.fullName).toMutableList()
        hasMore = false
        render()
        listView.setSelection(0)
        refreshFolder()
    }

    // ---- Письма ----

    private fun openMessage(m: MessageInfo) {
        val acc = account ?: return
        val f = folder ?: return
        // Messages in the drafts folder open in ComposeActivity with mode 4, not in the reader.
        if (f.kind === FolderKind.DRAFTS) {
            startActivity(
                Intent(this, ComposeActivity::class.java)
                    .putExtra("account", acc.id)
                    .putExtra("mode", 4)
                    .putExtra("folder", f.fullName)
                    .putExtra("uid", m.uid)
            )
            return
        }
        // UIDs come only from visible Item.Msg rows, in display order, so messages inside
        // collapsed threads are left out. If there are no message rows, the list falls back to the
        // tapped UID alone.
        val order = items.filterIsInstance<Item.Msg>().map { it.m.uid }.let {
            it.ifEmpty { listOf(m.uid) }
        }
        startActivity(
            Intent(this, MessageActivity::class.java)
                .putExtra("account", acc.id)
                .putExtra("folder", f.fullName)
                .putExtra("uid", m.uid)
                .putExtra("order", order.toLongArray())
        )
    }

    /** Действия над письмом. */
    private fun messageActions(m: MessageInfo) {
        val acc = account ?: return
        val f = folder ?: return
        messageActionsFor(m, acc, f, null)
    }

    /** Действия над письмом; r != null — письмо из «умной» папки. */
    private fun messageActionsFor(m: MessageInfo, acc: Account, f: FolderInfo, r: SmartRef?) {
        // Called after flag, move, spam and delete actions finish. It checks smart when it runs:
        // in smart mode it reloads the smart list, otherwise it re-reads the cache for this folder
        // and renders.
        val after = {
            if (smart) loadSmart() else {
                messages = MailCache.messages(acc.id, f.fullName).toMutableList(); render()
            }
        }
        // These are menu entries as label and action pairs. This local list hides the items field
        // inside this method.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // The label and action depend on select mode. For a smart ref, membership is checked by
        // key in smartSelected, otherwise by UID in selected. Outside select mode the entry starts
        // a new selection; inside it, the entry toggles this message.
        items.add(
            (if (selectMode && (if (r != null) r.key in smartSelected else m.uid in selected)) "Снять выделение с письма" else "Выделить") to {
                if (r != null) {
                    if (selectMode) toggleSmartSelection(listOf(r)) else startSmartSelection(listOf(r))
                } else {
                    if (selectMode) toggleSelection(listOf(m)) else startSelection(listOf(m))
                }
            }
        )
        items.add(
            "Выделить все на текущей странице" to {
                if (r != null) selectAllSmart() else selectAllOnPage()
            }
        )
        items.add("Открыть" to { if (r != null) openSmart(r) else openMessage(m) })
        items.add("Ответить" to { MessageOps.reply(this, acc, f.fullName, m, false) })
        items.add("Ответить с цитатой всего сообщения" to {
            MessageOps.reply(this, acc, f.fullName, m, false, 1)
        })
        items.add("Ответить с цитатой части сообщения" to {
            MessageOps.reply(this, acc, f.fullName, m, false, 2)
        })
        items.add("Ответить всем" to { MessageOps.reply(this, acc, f.fullName, m, true) })
        items.add("Переслать" to { MessageOps.forward(this, acc, f.fullName, m) })
        items.add(
            (if (m.seen) "Отметить непрочитанным" else "Отметить прочитанным") to {
                // The new value is the opposite of m.seen as it was when the menu was built. For
                // example, if seen is true, SEEN is set to false.
                MessageOps.setFlag(this, acc, f.fullName, listOf(m), Flags.Flag.SEEN, !m.seen, after)
            }
        )
        items.add(
            (if (m.flagged) "Снять пометку" else "Пометить") to {
                MessageOps.setFlag(this, acc, f.fullName, listOf(m), Flags.Flag.FLAGGED, !m.flagged, after)
            }
        )
        items.add("Переместить в папку" to { MessageOps.move(this, acc, f, listOf(m), after) })
        // The call is the same in both cases. Only the label changes, depending on whether the
        // current folder is the junk folder.
        items.add(
            (if (f.kind === FolderKind.JUNK) "Не спам" else "В спам") to {
                MessageOps.spam(this, acc, f, listOf(m), after)
            }
        )
        items.add("Удалить" to { MessageOps.delete(this, acc, f, listOf(m), after) })
        items.add("Добавить отправителя в адресную книгу" to {
            MessageOps.addToBook(
                this, m,
                MailCache.content(acc.id, f.fullName, m.uid)
            )
        })
        // The remove entry appears only when the sender's address is already in the address book.
        if (AddressBook.contains(m.fromAddress)) {
            items.add("Удалить отправителя из адресной книги" to { MessageOps.removeFromBook(this, m) })
        }
        // This entry is added only when a sender-folder rule exists for this account and sender.
        // Its label shows the rule's folder name.
        SenderFolders.find(acc.id, m.fromAddress)?.let { rule ->
            items.add("Не перемещать письма отправителя в папку ${rule.folderName}" to {
                SenderFolders.forget(acc.id, m.fromAddress)
                say("Папка для отправителя забыта")
            })
        }
        // Shows the menu with the message subject as its title.
        actions(m.subjectText, items)
    }

}
