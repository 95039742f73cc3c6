/*
 * Builds the main screen's context menus for message threads and folders, and carries out the
 * folder operations chosen from them. Each folder operation follows the same order: the user
 * confirms, the server call runs through bg, then MailCache and, if the folder is the open one,
 * the in-memory messages list are updated before refreshFolder(true). Swapping two folders takes
 * two steps and shares state in movingFolder: the folder menu sets it, and swapFolder reads it and
 * clears it. The thread menu's done callback reloads messages from MailCache after every action.
 */
package com.ab42.mail.ui

import android.widget.ListView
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
import com.ab42.mail.work.PushService
import javax.mail.Flags

class MainActivity : BaseActivity() {

    private lateinit var listView: ListView
    private lateinit var adapter: RowAdapter

    private var account: Account? = null
    private var folders: List<FolderInfo> = emptyList()
    private var folder: FolderInfo? = null
    private var messages: MutableList<MessageInfo> = mutableListOf()

    /**
     * In the thread menu, decides whether "select" adds the thread's messages to an existing
     * selection or starts a new one.
     */
    private var selectMode = false

    // Папка, выбранная для обмена местами с другой — см. folderActions/swapFolder
    private var movingFolder: String? = null

    // ---------------- меню письма/цепочки ----------------

    private fun threadActions(t: Item.Thread) {
        // Both the thread menu and its actions need an account and an open folder, so without
        // either no menu is shown.
        val acc = account ?: return
        val f = folder ?: return
        // Runs after each thread action finishes. It rebuilds the list from the cache, so the
        // screen shows whatever the operation wrote there.
        val done = {
            messages = MailCache.messages(acc.id, f.fullName).toMutableList()
            render()
        }
        actions("Цепочка, ${Format.letters(t.msgs.size)}", listOf(
            "Выделить" to { if (selectMode) toggleSelection(t.msgs) else startSelection(t.msgs) },
            "Выделить все на текущей странице" to { selectAllOnPage() },
            ((if (t.expanded) "Свернуть цепочку" else "Развернуть цепочку") to
                { toggleThread(t.key) }),
            "Отметить все прочитанными" to
                { MessageOps.setFlag(this, acc, f.fullName, t.msgs, Flags.Flag.SEEN, true, done) },
            "Переместить цепочку в папку" to { MessageOps.move(this, acc, f, t.msgs, done) },
            "Удалить цепочку" to { MessageOps.delete(this, acc, f, t.msgs, done) }
        ))
    }

    /**
     * Any kind other than OTHER counts as a system folder, and only non-system folders get the
     * "delete" item.
     */
    private fun isSystem(f: FolderInfo) = f.kind != FolderKind.OTHER

    /** Меню папки: перемещение, очистка, отметка прочитанными, удаление, синхронизация. */
    private fun folderActions(f: FolderInfo) {
        val acc = account ?: return
        val items = mutableListOf<Pair<String, () -> Unit>>(
            "Выбрать для перемещения. Затем коснитесь любой другой папки, чтобы поменяться с ней местами" to {
                movingFolder = f.fullName
                say("Папка ${f.title} выбрана для перемещения. " +
                    "Коснитесь папки, с которой поменять её местами")
            },
            "Очистить папку" to { emptyFolder(acc, f) },
            "Отметить все прочитанными" to { markAllRead(acc, f) }
        )
        // When the menu is opened for a folder other than the open one, an extra item can empty
        // the open folder.
        folder?.takeIf { it.fullName != f.fullName }?.let { cur ->
            items.add("Очистить текущую папку (${cur.title})" to { emptyFolder(acc, cur) })
        }
        if (!isSystem(f)) {
            items.add("Удалить папку" to { deleteFolder(acc, f) })
        }
        // The label shows the opposite of the current state, so picking the item flips it.
        val off = acc.syncDisabled(f.fullName)
        items.add((if (off) "Включить синхронизацию" else "Отключить синхронизацию")
            to { toggleSync(acc, f) })
        actions("Папка ${f.title}", items)
    }

    /**
     * Меняет местами в порядке папок ранее выбранную папку и target,
     * сохраняет новый порядок и переводит фокус на строку target.
     */
    private fun swapFolder(target: FolderInfo) {
        val acc = account ?: return
        val from = movingFolder ?: return
        // The selection is cleared before any check, so a single tap always uses it up, even when
        // the swap is cancelled or cannot happen.
        movingFolder = null
        if (from == target.fullName) {
            say("Перемещение отменено")
            return
        }
        // The names are swapped by position. For example, with [Inbox, Sent, A, B], from = A (i =
        // 2) and target = Sent (j = 1), the order becomes [Inbox, A, Sent, B].
        val order = folders.map { it.fullName }.toMutableList()
        val i = order.indexOf(from)
        val j = order.indexOf(target.fullName)
        // If either name is missing from the loaded folder list, the method returns without a
        // message, and the selection is already gone.
        if (i < 0 || j < 0) return
        order[i] = target.fullName
        order[j] = from
        acc.folderOrder = order
        AccountStore.save()
        // Re-sorts the loaded folders by the folderOrder just saved, so that the rendered list
        // matches it.
        folders = acc.ordered(folders)
        render()
        // Uses the full name when no title can be found.
        val moved = folders.firstOrNull { it.fullName == from }?.title ?: from
        say("Папки $moved и ${target.title} поменялись местами")
        adapter.focused = j
        focusRow(listView, j)
    }

    /**
     * Включает или отключает синхронизацию папки. Для «входящих»
     * дополнительно перенастраивается служба push-уведомлений.
     */
    private fun toggleSync(acc: Account, f: FolderInfo) {
        // off is the new state: true means sync is being turned off now.
        val off = !acc.syncDisabled(f.fullName)
        if (off) acc.noSyncFolders.add(f.fullName) else acc.noSyncFolders.remove(f.fullName)
        AccountStore.save()
        // Push is reconfigured only for the inbox. Changes to other folders do not touch
        // PushService.
        if (f.kind == FolderKind.INBOX) PushService.apply(this, true)
        render()
        say(if (off) "Синхронизация папки ${f.title} отключена"
        else "Синхронизация папки ${f.title} включена")
        // The folder is refreshed only when sync is switched back on for the open folder.
        if (!off && f.fullName == folder?.fullName) refreshFolder()
    }

    /** Очистка папки после подтверждения. Удаление безвозвратно, если
     *  «Корзины» нет или очищается сама корзина либо папка спама. */
    private fun emptyFolder(acc: Account, f: FolderInfo) {
        // Deletion is permanent when emptying trash or junk, or when the account has no trash
        // folder to move the messages into.
        val perm = f.kind == FolderKind.TRASH || f.kind == FolderKind.JUNK ||
            MailClient.folderOf(acc, FolderKind.TRASH) == null
        val note = if (perm) "Письма будут удалены безвозвратно." else
            "Письма будут перемещены в корзину."
        // The same protectFlagged value drives both the warning text and the server call, so the
        // two always agree.
        val skip = if (Prefs.protectFlagged)
            " Помеченные письма останутся в папке." else ""
        confirm("Очистить все сообщения в папке «${f.title}»?\n\n$note$skip","Очистить") {
            setStatus("Очистка папки ${f.title}")
            // n is the number of messages removed. Zero gives the "already empty" message.
            bg({ MailClient.emptyFolder(acc, f, Prefs.protectFlagged) }) { n ->
                MailCache.clearFolder(acc.id, f.fullName)
                Sounds.play(SoundEvent.DELETE)
                say(if (n == 0) "Папка уже пуста"
                    else "Папка ${f.title} очищена, удалено ${Format.letters(n)}")
                // The in-memory list is cleared only when the emptied folder is the one on screen.
                if (f.fullName == folder?.fullName) messages.clear()
                refreshFolder(true)
            }
        }
    }

    /** Отмечает все письма папки прочитанными на сервере и в кэше после подтверждения. */
    private fun markAllRead(acc: Account, f: FolderInfo) {
        confirm("Отметить все письма в папке «${f.title}» прочитанными?","Отметить") {
            bg({ MailClient.markAllRead(acc, f.fullName) }) {
                // The cache gets the same seen flag as the server, so the refresh does not show
                // stale unread messages.
                MessageOps.updateCache(acc, f.fullName) { it.forEach { m -> m.seen = true } }
                say("Все письма в папке ${f.title} отмечены прочитанными")
                if (f.fullName == folder?.fullName)
                    messages.forEach { it.seen = true }
                refreshFolder(true)
            }
        }
    }

    /** Удаляет папку вместе со всеми письмами на сервере и очищает её кэш.
     *  Если удалена текущая папка, текущей становятся «входящие». */
    private fun deleteFolder(acc: Account, f: FolderInfo) {
        confirm("Удалить папку «${f.title}» вместе со всеми письмами? " +
            "Восстановить их будет нельзя.", "Удалить") {
            bg({ MailClient.deleteFolder(acc, f.fullName) }) {
                MailCache.clearFolder(acc.id, f.fullName)
                say("Папка ${f.title} удалена")
                if (f.fullName == folder?.fullName) {
                    // The app falls back to the inbox. If there is no inbox, folder becomes null
                    // and the saved current folder is left as it was.
                    folder = folders.firstOrNull { it.kind == FolderKind.INBOX }
                    folder?.let { Prefs.setCurrentFolder(acc.id, it.fullName) }
                }
                refreshFolder(true)
            }
        }
    }

}
