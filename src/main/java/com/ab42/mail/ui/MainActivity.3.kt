/*
 * Shows the main mail screen: either one account's folder or the smart folder as a row list, with
 * account and folder header buttons, a selection bar and a status line. render() rebuilds the
 * whole screen from the fields every time it runs, and hands off to renderSmart() when smart is
 * set. refreshFolder() passes a load to bg along with a success callback and an error callback.
 * The success callback updates the folders, messages and cache, then calls render(). The loading
 * flag lets the load message stay in the status line until the result arrives.
 */
package com.ab42.mail.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient

class MainActivity : BaseActivity() {
    private lateinit var accountButton: Button
    private lateinit var folderButton: Button
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionButton: Button
    private lateinit var status: TextView
    private lateinit var adapter: RowAdapter
    /**
     * Null means no mailbox has been added; render() then shows only the hint to add one.
     */
    private var account: Account? = null
    /**
     * This is true from the start of a load until one of its callbacks runs, and while it is true
     * render() leaves the status text alone.
     */
    private var loading = false
    private var folder: FolderInfo? = null
    private var folders: List<FolderInfo> = emptyList()
    private var messages: MutableList<MessageInfo> = mutableListOf()
    private var hasMore = false
    private var selectMode = false
    private var smart = false
    private var smartLoading = false
    private var foldersOpen = false
    private var smartItems: List<SmartRef> = emptyList()
    /**
     * Each mode keeps its own selection: smart rows are keyed by String, folder messages by Long,
     * and both sets keep their insertion order.
     */
    private val smartSelected = linkedSetOf<String>()
    private val selected = linkedSetOf<Long>()
    private var items: List<Item> = emptyList()

    /**
     * The smart view ignores foldersOpen and clears the folder button's accessibility delegate,
     * which dropdownState may have set in folder mode.
     */
    private fun renderSmart() {
        accountButton.text = "Почта: ${SmartFolder.title}"
        accountButton.contentDescription = "Текущая почта: ${SmartFolder.title}. Нажмите, чтобы выбрать другую почту"
        val t = smartFolderText()
        folderButton.text = t
        folderButton.contentDescription = "$t. ${SmartFolder.modeTitle}, ${SmartFolder.periodTitle.lowercase()}, папки: ${SmartFolder.kindsTitle}. Нажмите, чтобы изменить настройки умной папки"
        folderButton.accessibilityDelegate = null
        selectionBar.visibility = if (selectMode) View.VISIBLE else View.GONE
        selectionButton.text = "Действия (${smartSelected.size})"
        selectionButton.contentDescription = "Действия с выделенными письмами, выделено ${smartSelected.size}"
        items = smartItems.map { Item.SmartMsg(it) }
        adapter.update(items.map { rowOf(it) })
        // While a smart load is running, the status it set stays in place.
        if (!smartLoading) {
            status.text = when {
                SmartFolder.kindSet.isEmpty() -> "Не выбраны папки для умной папки. Нажмите на кнопку умной папки, чтобы выбрать"
                smartItems.isEmpty() -> "Подходящих писем нет"
                else -> ""
            }
        }
    }

    /**
     * Writes every view from the current fields, so any change of state must be followed by a call
     * to this method.
     */
    private fun render() {
        if (smart) {
            renderSmart()
            return
        }
        val acc = account
        accountButton.text = if (acc == null) "Почта не добавлена" else "Почта: ${acc.title}"
        val accLine = if (acc == null) "Почта не добавлена" else "Текущая почта: ${acc.title}"
        accountButton.contentDescription = "$accLine. Нажмите, чтобы выбрать другую почту"
        folderButton.text = folder?.let(::folderText) ?: "Папка не выбрана"
        val folderLine = folder?.let(::folderText) ?: "Папка не выбрана"
        val arrow = if (foldersOpen) "развёрнуто" else "свёрнуто"
        folderButton.contentDescription = "$folderLine, $arrow"
        dropdownState(folderButton, foldersOpen)
        // The selection bar stays hidden while the folder list is open, even in select mode.
        selectionBar.visibility = if (selectMode && !foldersOpen) View.VISIBLE else View.GONE
        selectionButton.text = "Действия (${selected.size})"
        selectionButton.contentDescription = "Действия с выделенными письмами, выделено ${selected.size}"
        items = buildItems()
        adapter.update(items.map { rowOf(it) })
        if (!foldersOpen && !loading) {
            status.text = when {
                acc == null -> "Добавьте почтовый ящик: нажмите на пункт «Почта» вверху экрана"
                // For a folder with sync turned off and no stored messages, the status reads
                // "Синхронизация папки отключена. Писем на телефоне нет".
                folder != null && acc.syncDisabled(folder!!.fullName) ->
                    "Синхронизация папки отключена" +
                        if (messages.isEmpty()) ". Писем на телефоне нет" else ""
                messages.isEmpty() -> "Писем нет"
                else -> ""
            }
        }
    }

    private fun setStatus(text: String) {
        status.text = text
    }

    /**
     * In smart mode this delegates to refreshSmart(); otherwise it returns quietly when there is
     * no account or no folder.
     */
    private fun refreshFolder(reloadFolders: Boolean = false, announce: Boolean = false) {
        if (smart) {
            refreshSmart(announce)
            return
        }
        val acc = account ?: return
        val f = folder ?: return
        val off = acc.syncDisabled(f.fullName)
        loading = true
        setStatus(if (off) "Синхронизация папки отключена" else "Загрузка писем…")
        // Не меньше одной страницы и не больше четырёх страниц уже загруженных писем
        val count = maxOf(Prefs.pageSize, messages.size.coerceAtMost(Prefs.pageSize * 4))
        // With pageSize 50, the count is 50 for 30 loaded messages, 120 for 120 loaded messages,
        // and 200 for 500, which is the four-page cap.
        bg(
            {
                // Список папок запрашиваем только при явной перезагрузке или пустом кэше;
                // письма папки с отключённой синхронизацией не загружаем.
                val folderList = if (reloadFolders || MailCache.folders(acc.id).isEmpty()) {
                    MailClient.folders(acc)
                } else {
                    null
                }
                // A null page keeps the messages already on screen and in the cache.
                val page = if (off) null else MailClient.messages(acc, f.fullName, count)
                folderList to page
            },
            { (folderList, page) ->
                loading = false
                // A result for an account the user has since switched away from is dropped,
                // although loading has already been reset.
                if (this.account?.id != acc.id) return@bg  // успели переключить почту
                // A fresh list keeps the same folder if its fullName still exists; otherwise it
                // falls back to the inbox, then to the first folder, and leaves null on an empty
                // list.
                if (folderList != null) {
                    folders = acc.ordered(folderList)
                    folder = folderList.firstOrNull { it.fullName == f.fullName }
                        ?: folderList.firstOrNull { it.kind == FolderKind.INBOX }
                                ?: folderList.firstOrNull()
                }
                // The page is applied only while the folder still has the fullName it was loaded
                // for, so a fallback to another folder discards it.
                if (page != null && folder?.fullName == f.fullName) {
                    messages = page.messages.toMutableList()
                    hasMore = page.hasMore
                    folder?.total = page.total
                    folder?.unread = page.unread
                    MailCache.saveMessages(acc.id, f.fullName, messages)
                    MailCache.saveFolders(acc.id, folders)
                }
                setStatus("")
                render()
                // The spoken text uses the refreshed folder's counts when there is one, and
                // otherwise the folder the load started with.
                if (announce) say("Папка ${f.title}: ${folderText(folder ?: f)}")
            },
            { e ->
                loading = false
                setStatus("Ошибка: ${MailClient.friendly(e)}")
                Sounds.play(SoundEvent.ERROR)
                render()
            },
        )
    }
}
