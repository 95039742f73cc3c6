/*
 * Runs the main mail screen, which switches between one account's folders and a combined smart
 * folder that gathers messages from several accounts. The account chooser lists entries from
 * mailEntries, where each entry is either an account id or the "smart" key. A long press opens
 * actions for an entry, and choosing to move it sets movingEntry so that the next tap in the
 * reopened chooser swaps the two entries. selectAccount, enterSmart and leaveSmart reset mode and
 * selection state before loading data and starting a refresh. refreshSmart fetches in the
 * background and rebuilds smartItems only if smart mode is still on when it finishes.
 */
package com.ab42.mail.ui

import android.content.Intent
import android.widget.ListView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.PushService

class MainActivity : BaseActivity() {
    private lateinit var listView: ListView
    private var account: Account? = null
    private var folders: List<FolderInfo> = emptyList()
    private var messages: List<MessageInfo> = ArrayList()
    /**
     * Ids of threads currently expanded in the list; cleared whenever another account is selected.
     */
    private val expandedThreads = LinkedHashSet<String>()
    private val selected = LinkedHashSet<Long>()
    private var foldersOpen = false
    private var selectMode = false
    private var smart = false
    private var smartItems: List<SmartRef> = emptyList()
    /**
     * Keys of selected smart-folder items, trimmed by loadSmart to the keys still listed.
     */
    private val smartSelected = LinkedHashSet<String>()
    /**
     * Every key shown since the smart folder was last entered; it is passed back into
     * SmartFolder.items on each reload.
     */
    private val smartSticky = HashSet<String>()
    private var smartLoading = false
    /**
     * Entry key waiting to be swapped, or null when no move is pending; it is cleared on swap or
     * cancel.
     */
    private var movingEntry: String? = null

    companion object

    private fun addFolder() {
        // With no current account, this shows a toast and returns without asking for a name.
        val acc = account ?: return toast("Сначала добавьте почту")
        input("Новая папка в ящике ${acc.title}", "Название папки") { name ->
            if (name.isNotBlank()) {
                // Blank names are ignored, and the trimmed name is used both to create the folder
                // and in the message.
                bg({ MailClient.createFolder(acc, name.trim()) }, {
                    say("Папка ${name.trim()} создана")
                    refreshFolder(true)
                })
            }
        }
    }

    // Account ids in their stored order, with the "smart" key inserted at the smart folder's position.
    private fun mailEntries(): MutableList<String> {
        val items = AccountStore.accounts.map { it.id }.toMutableList()
        // For accounts [a, b, c] and index 1 this gives [a, smart, b, c]; with no accounts the
        // smart key is left out.
        if (SmartFolder.enabled && items.isNotEmpty()) items.add(SmartFolder.index, "smart")
        return items
    }

    private fun entryTitle(entry: String): String {
        if (entry == "smart") return SmartFolder.title
        // Falls back to the raw id when no account matches.
        return AccountStore.find(entry)?.title ?: entry
    }

    private fun chooseAccount() {
        val entries = mailEntries()
        // Captured once so the dialog callbacks act on the move state from when the dialog was
        // built.
        val moving = movingEntry
        val titles = entries.map {
            // Marks the open entry: the smart key in smart mode, otherwise the current account id.
            val selectedMark = if ((it == "smart" && smart) || (!smart && it == account?.id)) ", выбрана" else ""
            val moveMark = if (it == moving) "Выбран для перемещения: " else ""
            "$moveMark${entryTitle(it)}$selectedMark"
        }.toMutableList()
        // The extra row sits at index entries.size, which the click handler maps to addAccount.
        if (moving == null) titles.add("Добавить новую почту")
        val message = if (moving == null) "Почтовые ящики. Удерживайте, чтобы открыть действия"
        else "Коснитесь ящика, с которым поменять местами «${entryTitle(moving)}»"
        val d = dialog(message)
            .setItems(titles.toTypedArray()) { _, index ->
                if (moving != null) swapEntries(moving, entries.getOrNull(index))
                else if (index == entries.size) addAccount() else if (entries[index] == "smart") enterSmart() else AccountStore.find(entries[index])?.let { selectAccount(it) }
            }
            .setNegativeButton("Отмена") { _, _ -> if (moving != null) { movingEntry = null; say("Перемещение отменено") } }
            .create()
        // A long press on an entry opens its actions instead of selecting it.
        d.setOnShowListener {
            // The listener is attached once the dialog is shown. An index past the entries, such
            // as the add row, returns false so that press is not consumed.
            d.listView?.setOnItemLongClickListener { _, _, index, _ ->
                val entry = entries.getOrNull(index) ?: return@setOnItemLongClickListener false
                d.dismiss()
                entryActions(entry)
                true
            }
        }
        d.show()
    }

    private fun entryActions(entry: String) {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Sets the pending move and reopens the chooser in move mode.
        actions.add("Выбрать для перемещения. Затем коснитесь любого другого ящика, чтобы поменяться с ним местами" to {
            movingEntry = entry
            say("${entryTitle(entry)} выбран для перемещения")
            chooseAccount()
        })
        if (entry == "smart") {
            actions.add("Открыть умную папку" to { enterSmart() })
            actions.add("Настройки умной папки" to {
                startActivity(Intent(this, SettingsActivity::class.java).putExtra("page", "smart"))
            })
        } else {
            // For an id with no matching account, no actions dialog is shown.
            val acc = AccountStore.find(entry) ?: return
            actions.add("Открыть" to { selectAccount(acc) })
            actions.add("Написать письмо с этого ящика" to { startActivity(Intent(this, ComposeActivity::class.java).putExtra("account", acc.id)) })
            actions.add("Настроить ящик" to { startActivity(Intent(this, AccountEditActivity::class.java).putExtra("id", acc.id)) })
            actions.add((if (acc.enabled) "Не проверять этот ящик" else "Проверять этот ящик") to {
                // The toggle is saved before PushService.apply runs, so the service is applied
                // with the new flag.
                acc.enabled = !acc.enabled
                AccountStore.save()
                PushService.apply(this, true)
                say(if (acc.enabled) "Проверка ящика включена" else "Проверка ящика выключена")
            })
            actions.add((if (acc.notify) "Отключить уведомления ящика" else "Включить уведомления ящика") to {
                acc.notify = !acc.notify
                AccountStore.save()
                say(if (acc.notify) "Уведомления ящика включены" else "Уведомления ящика отключены")
            })
        }
        actions(entryTitle(entry), actions)
    }

    private fun swapEntries(from: String, to: String?) {
        // Cleared first so that every exit path, including the early returns, ends move mode.
        movingEntry = null
        if (to == null || to == from) return say("Перемещение отменено")
        val entries = mailEntries()
        val firstIndex = entries.indexOf(from)
        val secondIndex = entries.indexOf(to)
        if (firstIndex < 0 || secondIndex < 0) return
        // Entries [a, smart, b] with a swapped for b become [b, smart, a], so accounts are stored
        // as [b, a] and position stays 1.
        entries[firstIndex] = to
        entries[secondIndex] = from
        // Accounts are stored in the new order; the smart folder keeps only its position.
        val accountOrder = entries.filter { it != "smart" }.mapNotNull { AccountStore.find(it) }
        AccountStore.accounts.clear()
        AccountStore.accounts.addAll(accountOrder)
        AccountStore.save()
        val smartIndex = entries.indexOf("smart")
        // The position is written only when the smart key is present among the entries.
        if (smartIndex >= 0) SmartFolder.position = smartIndex
        render()
        say("${entryTitle(from)} и ${entryTitle(to)} поменялись местами")
    }

    private fun selectAccount(acc: Account) {
        smart = false
        SmartFolder.active = false
        selectMode = false
        smartSelected.clear()
        // The chosen id is stored and account set before loadFromCache and refreshFolder run.
        Prefs.currentAccountId = acc.id
        account = acc
        foldersOpen = false
        expandedThreads.clear()
        loadFromCache()
        say("Выбрана почта ${acc.title}")
        refreshFolder(true)
    }

    private fun enterSmart() {
        smart = true
        SmartFolder.active = true
        foldersOpen = false
        selectMode = false
        selected.clear()
        smartSelected.clear()
        // The sticky set restarts empty on each entry into the smart folder.
        smartSticky.clear()
        loadSmart()
        say("Выбрана ${SmartFolder.title}. ${smartFolderText()}")
        refreshSmart()
    }

    private fun leaveSmart() {
        smart = false
        SmartFolder.active = false
        selectMode = false
        smartSelected.clear()
        account = AccountStore.current
        loadFromCache()
        refreshFolder(true)
    }

    private fun loadSmart() {
        smartItems = SmartFolder.items(smartSticky)
        // Each returned key is remembered, so later reloads pass it back in.
        smartItems.forEach { smartSticky.add(it.key) }
        // Drops selections whose items are no longer listed.
        smartSelected.retainAll(smartItems.map { it.key }.toSet())
        render()
    }

    private fun refreshSmart(announce: Boolean = false) {
        // Stops overlapping refreshes; both completion callbacks reset the flag.
        if (smartLoading) return
        smartLoading = true
        setStatus("Обновление умной папки…")
        bg({
            val errors = ArrayList<String>()
            // Iterates a copy of the account list, and skips disabled accounts and those the smart
            // folder excludes.
            for (item in AccountStore.accounts.toList()) {
                if (!item.enabled || !SmartFolder.includesAccount(item)) continue
                try {
                    MailClient.ensureFolders(item)
                    for (f in SmartFolder.folders(item)) {
                        if (item.syncDisabled(f.fullName)) continue
                        // Fetch at least one page, or as many as are cached, up to four pages.
                        val cached = MailCache.messages(item.id, f.fullName)
                        // With pageSize 50, a cache of 0 gives 50, a cache of 120 gives 120, and a
                        // cache of 500 is capped at 200.
                        val size = maxOf(Prefs.pageSize, cached.size.coerceAtMost(Prefs.pageSize * 4))
                        val result = MailClient.messages(item, f.fullName, size)
                        MailCache.saveMessages(item.id, f.fullName, result.messages)
                    }
                } catch (e: Exception) {
                    // A failure is logged and collected for this account only, and the loop goes
                    // on to the next account.
                    Log.error("Умная папка, ${item.email}", e)
                    errors.add("${item.title}: ${MailClient.friendly(e)}")
                }
            }
            errors
        }, { errors ->
            smartLoading = false
            // If smart mode was left during the fetch, the result is dropped after the flag is
            // reset.
            if (!smart) return@bg
            loadSmart()
            if (errors.isNotEmpty()) setStatus("Ошибки: " + errors.joinToString("; "))
            if (announce) say(smartFolderText())
        }, { e ->
            smartLoading = false
            // Reached when the background block itself fails; the list is re-rendered with the
            // current items.
            setStatus("Ошибка: " + MailClient.friendly(e))
            render()
        })
    }

}
