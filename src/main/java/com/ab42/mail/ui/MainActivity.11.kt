/*
 * Holds what the main screen is showing (an account or the smart folder, the open folder, the rows
 * and the expanded threads) and changes it in response to key combinations and Back. Account and
 * folder stepping share one pattern: find the current index, add the direction and refuse to step
 * past either end. Back undoes one layer per press, in a fixed order: pending folder move, open
 * folder panel, selection mode, an expanded thread, and only then the default action. Leaving the
 * screen schedules background checks, and a real finish also empties trash folders on a worker
 * thread.
 */
package com.ab42.mail.ui

import android.widget.ListView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.CheckJobService

class MainActivity : BaseActivity() {

    companion object

    // что сейчас показано
    private var account: Account? = null
    private lateinit var adapter: RowAdapter
    private lateinit var listView: ListView
    private var folder: FolderInfo? = null
    private var items = emptyList<Item>()
    private var folders = emptyList<FolderInfo>()
    private var smart = false
    /**
     * Insertion-ordered set, so last() returns the earliest-added key still present, which Back
     * collapses when no expanded thread is focused.
     */
    private val expandedThreads = linkedSetOf<String>()
    private var foldersOpen = false
    private var selectMode = false
    /**
     * Non-null while a folder move is pending; Back checks it before any other state.
     */
    private var movingFolder: String? = null

    // переключение ящика комбинацией: dir = +1 следующий, -1 предыдущий
    private fun switchAccount(dir: Int) {
        val accs = AccountStore.accounts
        if (accs.isEmpty()) { say("Почтовых ящиков нет"); return }
        // общий список с местом для умной папки (null = умная)
        val all = accs.map<Account, Account?> { it }.toMutableList<Account?>()
        if (SmartFolder.enabled) all.add(SmartFolder.index, null)
        // If nothing matches, cur is -1, so +1 lands on index 0 and -1 reports the first boundary.
        val cur = if (smart) all.indexOf(null) else all.indexOfFirst { it?.id == account?.id }
        val idx = cur + dir
        if (idx < 0 || idx >= all.size) {
            say(if (dir > 0) "Это последний ящик" else "Это первый ящик")
            return
        }
        val next = all[idx]
        if (next == null) enterSmart() else selectAccount(next)
    }

    // переключение папки комбинацией: dir = +1 следующая, -1 предыдущая
    private fun switchFolder(dir: Int) {
        if (smart) { say("В умной папке нет папок"); return }
        val fs = folders
        if (fs.isEmpty()) { say("Папок нет"); return }
        // Same rule as for accounts: with no matching folder cur is -1, so +1 selects the first
        // folder.
        val cur = fs.indexOfFirst { it.fullName == folder?.fullName }
        val idx = cur + dir
        if (idx < 0 || idx >= fs.size) {
            say(if (dir > 0) "Это последняя папка" else "Это первая папка")
            return
        }
        selectFolder(fs[idx])
    }

    // при выходе можно сначала сложить развёрнутые треды обратно
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (movingFolder != null) {
            movingFolder = null; render(); say("Перемещение отменено"); return
        }
        if (foldersOpen) { toggleFolders(); return }
        if (selectMode) { endSelection(true); return }
        if (!smart && Prefs.threadsEnabled && Prefs.collapseThreadOnBack &&
            expandedThreads.isNotEmpty()) {
            // если фокус на развёрнутом треде или его письме — сложить его,
            // иначе сложить последний развёрнутый
            val pos = if (adapter.focused >= 0) adapter.focused else listView.selectedItemPosition
            // A message row counts through its thread key, and a thread row through its own key,
            // but only if that key is currently expanded.
            val focusedKey = (items.getOrNull(pos) as? Item.Msg)?.m?.let { threadKey(it) }?.takeIf { it in expandedThreads }
                ?: (items.getOrNull(pos) as? Item.Thread)?.key?.takeIf { it in expandedThreads }
            // Cannot throw, because the enclosing condition requires expandedThreads to be
            // non-empty.
            val key = focusedKey ?: expandedThreads.last()
            toggleThread(key)
            return
        }
        super.onBackPressed()
    }

    // фоновые проверки планируются и при уходе в фон, не только при закрытии
    override fun onStop() {
        super.onStop()
        CheckJobService.schedule(this)
    }

    // корзину очищаем только когда activity реально закрывается (finish), а не при
    // пересоздании activity (поворот экрана, смена темы)
    override fun onDestroy() {
        if (isFinishing) emptyTrashesOnExit()
        super.onDestroy()
    }

    // очистка корзин включённых ящиков с опцией очистки при выходе;
    // при защите помеченных они остаются и на сервере, и в кэше
    private fun emptyTrashesOnExit() {
        val accs = AccountStore.accounts.filter { it.enabled && it.emptyTrashOnExit }
        if (accs.isEmpty()) return
        // Read once before the worker starts, so every account in this pass uses the same setting.
        val protect = Prefs.protectFlagged
        // сервер и кэш ящика чистим в фоновом потоке
        Thread {
            for (acc in accs) {
                try {
                    // Accounts without a trash folder are skipped.
                    val trash = MailClient.folderOf(acc, FolderKind.TRASH) ?: continue
                    MailClient.emptyFolder(acc, trash, protect)
                    // With protection the cache keeps only flagged messages, like the server;
                    // otherwise the whole folder cache is dropped.
                    if (protect) MessageOps.updateCache(acc, trash.fullName) { l -> l.retainAll { it.flagged } }
                    else MailCache.clearFolder(acc.id, trash.fullName)
                    Log.write("Корзина ящика ${acc.email} очищена при выходе")
                } catch (e: Exception) {
                    Log.error("Очистка корзины при выходе ${acc.email}", e)
                }
            }
        }.start()
    }

    // строка списка: обычное сообщение, умная строка, тред, задел в конце ленты,
    // папка или добавление папки
    private sealed class Item {
        class Msg(val m: MessageInfo, val inThread: Boolean) : Item()
        class SmartMsg(val r: SmartRef) : Item()
        object More : Item()
        /**
         * One row for a whole thread; expanded records whether its messages are shown as separate
         * rows.
         */
        class Thread(val key: String, val msgs: List<MessageInfo>, val expanded: Boolean) : Item()
        object AddFolder : Item()
        class Folder(val f: FolderInfo) : Item()
    }
}
