/*
 * Runs the main mail screen. It builds a layout with a top bar, account and folder selector
 * buttons, a status line, the message list and a hidden selection bar. On creation it decides
 * whether the smart folder view is on, shows a one-time welcome dialog that leads to afterWelcome,
 * and then handles the launching intent. onResume either loads the smart view or compares the
 * store's current account with the shown one, reloading from cache and refreshing when they
 * differ. Account, folder, message and selection state lives in fields and is redrawn through
 * render.
 */
package com.ab42.mail.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.AddressImport
import com.ab42.mail.core.Colors
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.core.Updater
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.CheckJobService
import com.ab42.mail.work.FilesProvider
import com.ab42.mail.work.MailSync
import com.ab42.mail.work.Notifier
import com.ab42.mail.work.PushService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.mail.Flags

/**
 * Главный экран почты. Пролистывание между аккаунтами и папками.
 */
class MainActivity : BaseActivity() {
    companion object {
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_FOLDER = "folder"
        /**
         * handleIntent removes this extra after reading it, so the update check is not repeated if
         * the same intent is handled again.
         */
        const val EXTRA_UPDATE = "update"
        private const val REQ_IMPORT = 50
        private const val REQ_EXPORT_VCF = 51
        private const val REQ_EXPORT_CSV = 52
        private const val REQ_CONTACTS = 60
    }

    // ---- состояние ----
    // что сейчас показано
    /**
     * Null means no mailbox has been added; render() then shows only the hint to add one.
     *
     * When account is null, compose falls back to AccountStore.current. When smart is true,
     * search ignores account and uses the store's current account.
     */
    private var account: Account? = null
    private var folder: FolderInfo? = null
    private var folders: List<FolderInfo> = emptyList()
    /**
     * Messages of the open folder gathered so far across pages; `loadMore` appends to it and
     * `selectedMessages` filters it.
     */
    private var messages: MutableList<MessageInfo> = mutableListOf()
    /**
     * Cleared whenever onResume finds a different account.
     *
     * Holds keys produced by threadKey. Those keys depend on Prefs.threadsBySender, so switching
     * the grouping mode stops the stored keys from matching any group.
     *
     * Раскрытые цепочки (ключ цепочки).
     *
     * Ids of threads currently expanded in the list; cleared whenever another account is selected.
     *
     * Insertion-ordered set, so last() returns the most recently added key still present, which Back
     * collapses when no expanded thread is focused.
     */
    private val expandedThreads = mutableSetOf<String>()
    /**
     * This is true from the start of a load until one of its callbacks runs, and while it is true
     * render() leaves the status text alone.
     */
    private var loading = false
    private var hasMore = false
    // умные папки
    private var smartLoading = false
    /** Что показывает умная папка сейчас. */
    private var smartItems: List<SmartRef> = emptyList()
    /**
     * Every key shown since the smart folder was last entered; it is passed back into
     * SmartFolder.items on each reload.
     *
     * Cleared only by smartChanged, just before the list is reloaded.
     */
    private val smartSticky = HashSet<String>()
    /**
     * Holds the SmartRef.key of each selected smart-folder message, which is separate from the
     * uid-based selected set.
     *
     * Each mode keeps its own selection: smart rows are keyed by String, folder messages by Long,
     * and both sets keep their insertion order.
     *
     * Keys of SmartRef entries selected in smart mode. The linked set keeps them in the order they
     * were selected.
     *
     * Keys of selected smart-folder items, trimmed by loadSmart to the keys still listed.
     *
     * A LinkedHashSet keeps keys in the order they were selected and ignores duplicates, so adding
     * an already selected key leaves the count unchanged.
     */
    private val smartSelected = LinkedHashSet<String>()
    private var smart = false
    /**
     * Makes the check-on-start refreshAll(true) run at most once per activity instance, from
     * either branch of onResume.
     */
    private var startChecked = false
    /**
     * The update intent can set this before afterWelcome runs, because afterWelcome is delayed
     * until the welcome dialog closes. The automatic check is then skipped so the update check
     * does not run twice.
     */
    private var updateChecked = false
    /**
     * Режим выделения писем и набор выделенных UID.
     *
     * In the thread menu, decides whether "select" adds the thread's messages to an existing
     * selection or starts a new one.
     */
    private var selectMode = false
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionButton: Button
    /**
     * Cleared together with selectMode by loadFromCache.
     *
     * Holds the uids of selected messages. rowOf checks it both for single messages and for the
     * count of selected messages in a thread.
     *
     * Uids of the selected messages; a uid is only matched against `messages` of the current
     * folder.
     *
     * UIDs of selected messages in the current folder. selectFolder clears this set, so a
     * selection never carries over to another folder.
     */
    private val selected = mutableSetOf<Long>()
    // режим перемещения папки
    /**
     * Папка, выбранная для обмена местами с другой — см. folderActions/swapFolder.
     *
     * Non-null while a folder move is pending; Back checks it before any other state.
     */
    private var movingFolder: String? = null
    /**
     * Entry key waiting to be swapped, or null when no move is pending; it is cleared on swap or
     * cancel.
     */
    private var movingEntry: String? = null
    private lateinit var accountButton: Button
    private lateinit var folderButton: Button
    private lateinit var status: TextView
    private lateinit var listView: ListView
    private lateinit var adapter: RowAdapter

    /**
     * When true, render shows the folder list instead of messages. Closing the list also clears
     * movingFolder.
     */
    private var foldersOpen = false
    /**
     * Rows as rendered; `click` and `longClick` index into it by position, so it must match what
     * is on screen.
     */
    private var items: List<Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Звук запуска — только при первом создании, не при пересоздании экрана
        if (savedInstanceState == null) Sounds.play(SoundEvent.START)
        // Smart mode needs the feature enabled, the active flag set, and at least one account.
        // With no accounts the screen always opens in per-folder mode.
        smart = SmartFolder.enabled && SmartFolder.active && AccountStore.accounts.isNotEmpty()
        build()
        // The flag is saved before the dialog is shown, so leaving without answering still
        // prevents a second welcome.
        if (!Prefs.welcomeShown) {
            Prefs.welcomeShown = true
            dialog("Добро пожаловать")
                .setMessage(
                    "Приветствую вас в новом почтовом клиенте, адаптированном и полностью доступном для незрячих и слабовидящих!\n" +
                        "\nПрограмма находится в стадии отладки, поэтому не исключены баги. Если вы обнаружили ошибку, в разделе «О приложении» есть контакты разработчика для связи.\n" +
                        "\nДанное приложение является полностью бесплатным, и если вы оценили данный почтовый клиент, вы можете поблагодарить автора в разделе «О приложении»."
                )
                .setPositiveButton("OK") { _, _ -> afterWelcome() }
                .setOnCancelListener { afterWelcome() }
                .show()
        } else {
            afterWelcome()
        }
        handleIntent(intent)
        PushService.apply(this)
    }

    private fun afterWelcome() {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= 33)
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        // With no accounts, the screen offers to add one and skips the automatic update check.
        // Updater.schedule below runs in both cases.
        if (AccountStore.accounts.isEmpty())
            confirm("Почтовых ящиков пока нет. Добавить почту сейчас?", "Добавить") { addAccount() }
        else if (Updater.auto && !updateChecked && !intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            updateChecked = true
            checkUpdates(false)
        }
        Updater.schedule(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            intent.removeExtra(EXTRA_UPDATE)
            updateChecked = true
            checkUpdates(true)
        }
        val targetAccount = intent.getStringExtra(EXTRA_ACCOUNT)
        // Only ids known to the store switch accounts. Setting account to null makes the next
        // onResume see an id mismatch, so it reloads folders from cache and refreshes.
        if (targetAccount != null && AccountStore.find(targetAccount) != null) {
            smart = false; SmartFolder.active = false
            Prefs.currentAccountId = targetAccount
            // The folder is stored per account, and loadFromCache picks it up through
            // Prefs.currentFolder.
            intent.getStringExtra(EXTRA_FOLDER)?.let { Prefs.setCurrentFolder(targetAccount, it) }
            account = null
            foldersOpen = false
        }
        if (intent.action == Intent.ACTION_SENDTO || intent.action == Intent.ACTION_VIEW) {
            intent.data?.takeIf { it.scheme == "mailto" }?.let { uri ->
                startActivity(Intent(this, ComposeActivity::class.java)
                    .putExtra("to", uri.schemeSpecificPart.substringBefore('?')))
            }
        }
    }

    /** Checks for a newer version; [manual] also reports "no update" and failures. */
    private fun checkUpdates(manual: Boolean) {
        bg({ Updater.check(this) }, { info ->
            if (info == null) { if (manual) say("Обновлений нет, установлена последняя версия"); return@bg }
            dialog("Доступна версия ${info.versionText}")
                .setMessage(info.notes)
                .setPositiveButton("Обновить") { _, _ ->
                    setStatus("Загрузка версии ${info.versionText}…")
                    bg({ Updater.download(this, info) }, { f ->
                        setStatus("")
                        // Установку выполняет системный установщик
                        startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FilesProvider.uriFor(this, f), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    }, { e -> setStatus("Ошибка: ${MailClient.friendly(e)}") })
                }
                .setNegativeButton("Позже", null)
                .show()
        }, { e -> if (manual) showError(MailClient.friendly(e)) })
    }

    private fun build() {
        val main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        topBar(
            main,
            "Почта demo",
            button("Меню", 0xA10001, "Меню") { showMenu() },
            button("Ещё", 0xA10002, "Ещё") { showMore() }
        )

        val selectors = vertical()
        accountButton = button("Почта", 0xA10003, null, true) { chooseAccount() }.apply {
            setTextColor(Colors.account)
        }
        selectors.addView(accountButton, fullWidth())
        folderButton = button("Папка", 0xA10004, null, true) { toggleFolders() }.apply {
            setTextColor(Colors.folder)
        }
        selectors.addView(folderButton, fullWidth())
        status = text("").apply {
            id = 0xA10005
            // Polite live region: screen readers announce status text changes without interrupting
            // current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        selectors.addView(status, fullWidth())
        main.addView(selectors, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        listView = list()
        adapter = RowAdapter(this, emptyList())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, pos, _ -> click(pos) }
        listView.setOnItemLongClickListener { _, _, pos, _ -> longClick(pos); true }
        // Zero height with weight 1 lets the list fill the space between the selectors and the
        // selection bar.
        main.addView(listView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        selectionButton = button("Действия", 0, null, true) { selectionActions() }
        selectionBar = buttonGrid(listOf(
            selectionButton,
            button("Снять выделение", 0, null, true) { endSelection(true) }
        ))
        // Stays hidden until selection mode is entered.
        selectionBar.visibility = View.GONE
        main.addView(selectionBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        setContentView(main)
    }

    override fun onResume() {
        super.onResume()
        // Leaves smart mode if the feature was disabled or all accounts were removed while the
        // activity was paused.
        if (smart && (!SmartFolder.enabled || AccountStore.accounts.isEmpty())) {
            smart = false; SmartFolder.active = false; account = null
        }
        val current = AccountStore.current
        if (smart) {
            account = current
            loadSmart()
            if (!startChecked && Prefs.checkOnStart && AccountStore.accounts.isNotEmpty()) {
                startChecked = true
                refreshAll(true)
            } else if (smartItems.isEmpty() && !smartLoading) refreshSmart()
            // Smart mode skips the per-folder logic below.
            return
        }
        // When both are null the ids match, so the else branch runs with a null folder and only
        // renders.
        if (current?.id != account?.id) {
            account = current
            expandedThreads.clear()
            loadFromCache()
            refreshFolder(true)
        } else {
            // Тот же ящик: перечитываем письма текущей папки из кэша
            account = current
            // Re-reads the cache for the open folder so changes made while paused appear without a
            // network refresh.
            folder?.let { f -> current?.let { messages = MailCache.messages(it.id, f.fullName).toMutableList() } }
            render()
        }
        if (!startChecked && Prefs.checkOnStart && AccountStore.accounts.isNotEmpty()) {
            startChecked = true
            refreshAll(true)
        }
    }

    private fun loadFromCache() {
        // With no account, all folder and message state is emptied and an empty screen is
        // rendered.
        val a = account ?: run { folders = emptyList(); folder = null; messages = mutableListOf(); render(); return }
        selectMode = false; selected.clear()
        // An empty cache yields a single INBOX entry, so a folder is selectable before the first
        // sync.
        val cached = MailCache.folders(a.id).ifEmpty { listOf(FolderInfo("INBOX", "Входящие", FolderKind.INBOX)) }
        folders = a.ordered(cached)
        val wanted = Prefs.currentFolder(a.id)
        // Fallback order is the saved folder, then the first INBOX-kind folder, then the first
        // folder. For example, a saved folder that was deleted on the server falls back to Inbox.
        folder = folders.firstOrNull { it.fullName == wanted }
            ?: folders.firstOrNull { it.kind == FolderKind.INBOX } ?: folders.firstOrNull()
        messages = folder?.let { MailCache.messages(a.id, it.fullName) }?.toMutableList() ?: mutableListOf()
        render()
    }

    /**
     * Unread count 3 and total 0 give "title, новых 3, пусто". A nonzero total gives "всего"
     * followed by Format.letters of the total.
     */
    private fun folderText(f: FolderInfo): String = buildList {
        add(f.title)
        if (f.unread > 0) add("новых ${f.unread}")
        add(if (f.total > 0) "всего ${Format.letters(f.total)}" else "пусто")
        // Compared with true because the call yields null when no account is set.
        if (account?.syncDisabled(f.fullName) == true) add("синхронизация отключена")
    }.joinToString(", ")

    /*
     * Builds the rows of the mail list screen. The screen shows either the folder list or the current
     * folder's messages, and messages can be grouped into collapsible threads. buildItems turns the
     * state fields into a list of Item values, and rowOf maps each Item to a Row. A Row carries a
     * short text, a longer text with hints, a colour, an indent and an unread flag. The foldersOpen,
     * selectMode, selected and expandedThreads fields decide which items appear and how each is
     * labelled, so a change to any of them needs the list rebuilt.
     */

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
            for ((key, group) in groups) {
                // A group with one message stays a plain row, so an expanded key never applies to
                // it.
                if (group.size == 1) out.add(Item.Msg(group[0], false))
                else {
                    val open = expandedThreads.contains(key)
                    out.add(Item.Thread(key, group, open))
                    // An expanded thread is followed by its messages, marked as in-thread, which
                    // rowOf indents.
                    if (open) group.forEach { out.add(Item.Msg(it, true)) }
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
            // При группировке по отправителю показываем отправителя (в «Отправленных» — получателя),
            // иначе — тему
            val label = if (!Prefs.threadsBySender) newest.subjectText
                else if (folder?.kind == FolderKind.SENT) newest.to else newest.sender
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
            val text = sel + messageText(item.m, folder?.kind)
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

    /*
     * Shows the main mail screen: either one account's folder or the smart folder as a row list, with
     * account and folder header buttons, a selection bar and a status line. render() rebuilds the
     * whole screen from the fields every time it runs, and hands off to renderSmart() when smart is
     * set. refreshFolder() passes a load to bg along with a success callback and an error callback.
     * The success callback updates the folders, messages and cache, then calls render(). The loading
     * flag lets the load message stay in the status line until the result arrives.
     */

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
        val openState = if (foldersOpen) "развёрнуто" else "свёрнуто"
        folderButton.contentDescription = "$folderLine, $openState"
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
     * no account or no folder. [then] runs once the result or the error is shown.
     */
    private fun refreshFolder(reloadFolders: Boolean = false, announce: Boolean = false, then: () -> Unit = {}) {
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
                if (account?.id != acc.id) return@bg  // успели переключить почту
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
                then()
            },
            { e ->
                loading = false
                setStatus("Ошибка: ${MailClient.friendly(e)}")
                Sounds.play(SoundEvent.ERROR)
                render()
                then()
            },
        )
    }

    /*
     * Drives the main mail screen: a flat `items` list of folders, threads, messages, smart-folder
     * results and the "More" and "AddFolder" rows is built from the fields below, and taps and long
     * taps are routed by item type. `loadMore` pages older messages of the current folder into
     * `messages` and `MailCache`, and `refreshAll` checks every account through `MailSync` and
     * announces the result by speech and sound. A selection mode collects message uids, and a menu
     * hands them to `MessageOps`, whose completion callback clears the selection and reloads the
     * folder from the cache.
     */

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
            // Errors replace the status text once the folder list has been refreshed.
            refreshFolder(true) { if (r.errors.isNotEmpty()) setStatus("Ошибки: ${r.errors.joinToString("; ")}") }
        }
    }

    private fun click(pos: Int) {
        when (val item = items.getOrNull(pos) ?: return) {
            is Item.Folder -> {
                // While a folder move is pending, tapping a folder swaps it with the one being
                // moved instead of opening it.
                if (movingFolder != null) swapFolder(item.f) else selectFolder(item.f)
            }
            is Item.Thread -> if (selectMode) toggleSelection(item.msgs) else toggleThread(item.key)
            is Item.Msg -> if (selectMode) toggleSelection(listOf(item.m)) else openMessage(item.m)
            is Item.SmartMsg -> if (selectMode) toggleSmartSelection(listOf(item.r)) else openSmart(item.r)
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
        when (val item = items.getOrNull(pos) ?: return) {
            is Item.Folder -> folderActions(item.f)
            is Item.Msg -> messageActions(item.m)
            is Item.Thread -> threadActions(item)
            is Item.SmartMsg -> messageActionsFor(item.r.m, item.r.acc, item.r.folder, item.r)
            else -> {}
        }
    }

    /*
     * Drives the main mail list screen: the folder panel, expanding and collapsing threads, opening
     * messages and the per-message action menu. Every handler first changes shared state, such as the
     * open folder, cached messages, expanded thread keys or selection sets. It then calls render() to
     * rebuild items, and finally moves focus and speaks a status line. The menu actions reload data
     * through a shared callback, so the list reflects any flag, move or delete change. In smart mode
     * some handlers go to the smart-folder versions instead.
     */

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
        if (f.kind == FolderKind.DRAFTS) {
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
        val order = items.filterIsInstance<Item.Msg>().map { it.m.uid }.ifEmpty { listOf(m.uid) }
        startActivity(
            Intent(this, MessageActivity::class.java)
                .putExtra(MessageActivity.EXTRA_ACCOUNT, acc.id)
                .putExtra(MessageActivity.EXTRA_FOLDER, f.fullName)
                .putExtra(MessageActivity.EXTRA_UID, m.uid)
                .putExtra(MessageActivity.EXTRA_ORDER, order.toLongArray())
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
        // Menu entries as label and action pairs.
        val menuItems = mutableListOf<Pair<String, () -> Unit>>()
        // The label and action depend on select mode. For a smart ref, membership is checked by
        // key in smartSelected, otherwise by UID in selected. Outside select mode the entry starts
        // a new selection; inside it, the entry toggles this message.
        menuItems.add(
            (if (selectMode && (if (r != null) r.key in smartSelected else m.uid in selected)) "Снять выделение с письма" else "Выделить") to {
                if (r != null) {
                    if (selectMode) toggleSmartSelection(listOf(r)) else startSmartSelection(listOf(r))
                } else {
                    if (selectMode) toggleSelection(listOf(m)) else startSelection(listOf(m))
                }
            }
        )
        menuItems.add(
            "Выделить все на текущей странице" to {
                if (r != null) selectAllSmart() else selectAllOnPage()
            }
        )
        menuItems.add("Открыть" to { if (r != null) openSmart(r) else openMessage(m) })
        menuItems.add("Ответить" to { MessageOps.reply(this, acc, f.fullName, m, false) })
        menuItems.add("Ответить с цитатой всего сообщения" to {
            MessageOps.reply(this, acc, f.fullName, m, false, 1)
        })
        menuItems.add("Ответить с цитатой части сообщения" to {
            MessageOps.reply(this, acc, f.fullName, m, false, 2)
        })
        menuItems.add("Ответить всем" to { MessageOps.reply(this, acc, f.fullName, m, true) })
        menuItems.add("Переслать" to { MessageOps.forward(this, acc, f.fullName, m) })
        menuItems.add(
            (if (m.seen) "Отметить непрочитанным" else "Отметить прочитанным") to {
                // The new value is the opposite of m.seen as it was when the menu was built. For
                // example, if seen is true, SEEN is set to false.
                MessageOps.setFlag(this, acc, f.fullName, listOf(m), Flags.Flag.SEEN, !m.seen, after)
            }
        )
        menuItems.add(
            (if (m.flagged) "Снять пометку" else "Пометить") to {
                MessageOps.setFlag(this, acc, f.fullName, listOf(m), Flags.Flag.FLAGGED, !m.flagged, after)
            }
        )
        menuItems.add("Переместить в папку" to { MessageOps.move(this, acc, f, listOf(m), after) })
        // The call is the same in both cases. Only the label changes, depending on whether the
        // current folder is the junk folder.
        menuItems.add(
            (if (f.kind == FolderKind.JUNK) "Не спам" else "В спам") to {
                MessageOps.spam(this, acc, f, listOf(m), after)
            }
        )
        menuItems.add("Удалить" to { MessageOps.delete(this, acc, f, listOf(m), after) })
        menuItems.add("Добавить отправителя в адресную книгу" to {
            MessageOps.addToBook(
                this, m,
                MailCache.content(acc.id, f.fullName, m.uid)
            )
        })
        // The remove entry appears only when the sender's address is already in the address book.
        if (AddressBook.contains(m.fromAddress)) {
            menuItems.add("Удалить отправителя из адресной книги" to { MessageOps.removeFromBook(this, m) })
        }
        // This entry is added only when a sender-folder rule exists for this account and sender.
        // Its label shows the rule's folder name.
        SenderFolders.find(acc.id, m.fromAddress)?.let { rule ->
            menuItems.add("Не перемещать письма отправителя в папку ${rule.folderName}" to {
                SenderFolders.forget(acc.id, m.fromAddress)
                say("Папка для отправителя забыта")
            })
        }
        // Shows the menu with the message subject as its title.
        actions(m.subjectText, menuItems)
    }

    /*
     * Builds the main screen's context menus for message threads and folders, and carries out the
     * folder operations chosen from them. Each folder operation follows the same order: the user
     * confirms, the server call runs through bg, then MailCache and, if the folder is the open one,
     * the in-memory messages list are updated before refreshFolder(true). Swapping two folders takes
     * two steps and shares state in movingFolder: the folder menu sets it, and swapFolder reads it and
     * clears it. The thread menu's done callback reloads messages from MailCache after every action.
     */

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

    /*
     * Runs the main mail screen, which switches between one account's folders and a combined smart
     * folder that gathers messages from several accounts. The account chooser lists entries from
     * mailEntries, where each entry is either an account id or the "smart" key. A long press opens
     * actions for an entry, and choosing to move it sets movingEntry so that the next tap in the
     * reopened chooser swaps the two entries. selectAccount, enterSmart and leaveSmart reset mode and
     * selection state before loading data and starting a refresh. refreshSmart fetches in the
     * background and rebuilds smartItems only if smart mode is still on when it finishes.
     */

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
        val entries = AccountStore.accounts.map { it.id }.toMutableList()
        // For accounts [a, b, c] and index 1 this gives [a, smart, b, c]; with no accounts the
        // smart key is left out.
        if (SmartFolder.enabled && entries.isNotEmpty()) entries.add(SmartFolder.index, "smart")
        return entries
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
                startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_PAGE, "smart"))
            })
        } else {
            // For an id with no matching account, no actions dialog is shown.
            val acc = AccountStore.find(entry) ?: return
            actions.add("Открыть" to { selectAccount(acc) })
            actions.add("Написать письмо с этого ящика" to { startActivity(Intent(this, ComposeActivity::class.java).putExtra("account", acc.id)) })
            actions.add("Настроить ящик" to { startActivity(Intent(this, AccountEditActivity::class.java).putExtra(AccountEditActivity.EXTRA_ID, acc.id)) })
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

    /*
     * Drives selection and bulk actions on a smart folder, which is a list of SmartRef entries drawn
     * from several accounts and folders. Selection is held as a set of ref keys, and the action menu
     * maps those keys back onto smartItems, so it acts only on refs still in the current list. Each
     * bulk action splits its refs into account-plus-folder groups and calls MailClient once per group.
     * It then updates the local cache through MessageOps, ends selection and reloads the smart list.
     */

    private fun openSmart(r: SmartRef) {
        // Drafts open in the composer in mode 4 instead of the message viewer.
        if (r.folder.kind == FolderKind.DRAFTS) {
            startActivity(
                Intent(
                    this,
                    ComposeActivity::class.java
                ).putExtra("account", r.acc.id).putExtra("mode", 4)
                    .putExtra("folder", r.folder.fullName).putExtra("uid", r.m.uid)
            )
            return
        }
        startActivity(
            Intent(
                this,
                MessageActivity::class.java
            ).putExtra(MessageActivity.EXTRA_ACCOUNT, r.acc.id)
                .putExtra(MessageActivity.EXTRA_FOLDER, r.folder.fullName)
                .putExtra(MessageActivity.EXTRA_UID, r.m.uid)
                .putExtra(MessageActivity.EXTRA_SMART, smartItems.map { it.key }.toTypedArray())
        )
    }

    // ---------- выделение и действия ----------

    private fun startSmartSelection(refs: List<SmartRef>) {
        selectMode = true
        refs.forEach { smartSelected.add(it.key) }
        render()
        say("Выделено: ${smartSelected.size}. Нажатие на письмо выделяет его или снимает выделение")
    }

    private fun toggleSmartSelection(refs: List<SmartRef>) {
        // If every ref in the batch is already selected, the batch is deselected; otherwise all of
        // it is selected. For example, 3 refs with 2 selected gives all=false, so all 3 end up
        // selected.
        val all = refs.all { it.key in smartSelected }
        refs.forEach { if (all) smartSelected.remove(it.key) else smartSelected.add(it.key) }
        render()
        say((if (all) "Снято выделение" else "Выделено") + ". Всего выделено: ${smartSelected.size}")
    }

    private fun selectAllSmart() {
        selectMode = true
        smartItems.forEach { smartSelected.add(it.key) }; render()
        say("Выделены все письма умной папки: ${smartSelected.size}")
    }

    private fun smartSelectionActions() {
        // Keys selected earlier that are no longer in smartItems are dropped here.
        val refs = smartItems.filter { it.key in smartSelected }
        if (refs.isEmpty()) {
            say("Ничего не выделено"); return
        }
        actions(
            "Выделено: ${Format.letters(refs.size)}", listOf(
                "Отметить прочитанными" to { smartFlag(refs, Flags.Flag.SEEN, true) },
                "Отметить непрочитанными" to { smartFlag(refs, Flags.Flag.SEEN, false) },
                "Пометить" to { smartFlag(refs, Flags.Flag.FLAGGED, true) },
                "Снять пометку" to { smartFlag(refs, Flags.Flag.FLAGGED, false) },
                "В спам" to { smartSpam(refs) },
                "Удалить" to { smartDelete(refs) },
                "Выделить все на текущей странице" to { selectAllSmart() },
                "Снять выделение" to { endSelection(true) }
            )
        )
    }

    /** Операции над выделенным делаем по группам «ящик + папка» */
    private fun groups(refs: List<SmartRef>): Collection<List<SmartRef>> =
        refs.groupBy { "${it.acc.id}|${it.folder.fullName}" }.values

    private fun smartFlag(refs: List<SmartRef>, flag: Flags.Flag, on: Boolean) {
        if (refs.isEmpty()) {
            say("Непрочитанных писем нет"); return
        }
        // A group key joins the account id and the folder's full name, so two accounts with the
        // same folder name form separate groups.
        bg({
            groups(refs).forEach { g ->
                val acc = g.first().acc
                val f = g.first().folder.fullName
                // The same uid set drives both the server flag change and the matching cache edit.
                // Any flag other than SEEN is written to the cached flagged field.
                val uids = g.map { it.m.uid }.toSet()
                MailClient.setFlag(acc, f, uids, flag, on)
                MessageOps.updateCache(acc, f) { l ->
                    l.filter { it.uid in uids }
                        .forEach { if (flag == Flags.Flag.SEEN) it.seen = on else it.flagged = on }
                }
            }
        }, {
            say(
                if (flag == Flags.Flag.SEEN) if (on) "Отмечено прочитанными: ${refs.size}" else "Отмечено непрочитанными: ${refs.size}"
                else if (on) "Помечено: ${refs.size}" else "Пометка снята: ${refs.size}"
            )
            endSelection(false); loadSmart()
        })
    }

    private fun smartDelete(input: List<SmartRef>) {
        // с защитой помеченных: пачку из одних помеченных не удаляем,
        // из смешанной пачки помеченные письма убираем
        var refs = input

        // For example, with protection on, 3 flagged refs abort with an error sound, while 2
        // flagged plus 1 plain delete only the plain one.
        if (Prefs.protectFlagged) {
            if (refs.all { it.m.flagged }) {
                Sounds.play(SoundEvent.ERROR)
                info("Удаление", "Для удаления снимите метку с сообщения"); return
            }
            if (refs.any { it.m.flagged }) {
                refs = refs.filter { !it.m.flagged }; toast("Помеченные письма не будут удалены")
            }
        }
        // The warning is added if any ref already sits in trash or its account has no trash
        // folder.
        val permanent = refs.any { it.folder.kind == FolderKind.TRASH || MailClient.folderOf(it.acc, FolderKind.TRASH) == null }
        confirm(
            "Удалить ${Format.letters(refs.size)}?" + if (permanent) " Письма из корзины будут удалены безвозвратно." else "",
            "Удалить", done = {
                bg({
                    groups(refs).forEach { g ->
                        val uids = g.map { it.m.uid }
                        // The server delete runs before the cache entry is removed, so a failing
                        // call leaves the cache untouched.
                        MailClient.delete(g.first().acc, g.first().folder, uids)
                        MessageOps.removeFromCache(g.first().acc, g.first().folder.fullName, uids)
                    }
                }, {
                    Sounds.play(SoundEvent.DELETE); say("Удалено: ${Format.letters(refs.size)}")
                    endSelection(false); loadSmart()
                })
            })
    }

    private fun smartSpam(refs: List<SmartRef>) {
        bg({
            // True when every group had a destination.
            groups(refs).map { g ->
                val acc = g.first().acc
                val f = g.first().folder
                // A group already in junk goes back to the cached inbox; otherwise it goes to the
                // account's junk folder. A group with no destination is skipped and reported.
                val dest = if (f.kind == FolderKind.JUNK) MailCache.folders(acc.id)
                    .firstOrNull { it.kind == FolderKind.INBOX } else MailClient.folderOf(
                    acc,
                    FolderKind.JUNK
                )
                if (dest != null) {
                    val uids = g.map { it.m.uid }
                    MailClient.move(acc, f.fullName, uids, dest.fullName)
                    MessageOps.removeFromCache(acc, f.fullName, uids)
                }
                dest != null
            }.all { it }
        }, { moved ->
            if (moved) { Sounds.play(SoundEvent.SPAM); say("Перемещено в спам") }
            else showError("В этом ящике нет папки «Спам».")
            endSelection(false); loadSmart()
        })
    }

    /** Умная папка изменилась — перечитать список и обновить его с сервера */
    private fun smartChanged(said: String) {
        smartSticky.clear()
        loadSmart()
        say(said)
        refreshSmart()
    }

    /*
     * Handles the smart folder's actions menu, its place among the mailboxes and the address book
     * import in the main screen. The smartMenu method builds pairs of a label and an action, and shows
     * them through actions. Each action changes shared SmartFolder state and then reports the change
     * through smartChanged or say. Import either opens the system file picker with request code 50 or
     * reads phone contacts. Reading contacts needs the READ_CONTACTS permission, which is requested
     * with code 60 when it is missing.
     */

    // ---- умная папка, импорт контактов, меню ----

    private fun multiChoice(title: String, options: List<String>, checked: BooleanArray,
                            done: (BooleanArray) -> Unit) {
        // The caller's checked array is changed in place as boxes are ticked, and done receives
        // that same array. Callers therefore read their own sel after "Готово", while "Отмена"
        // never calls done.
        dialog(title).setMultiChoiceItems(options.toTypedArray(), checked) { _, i, v ->
            checked[i] = v
        }.setPositiveButton("Готово") { _, _ -> done(checked) }.setNegativeButton("Отмена", null).show()
    }

    /** Двигает умную папку вверх или вниз в одном линейном списке вместе с ящиками почты. */
    private fun moveSmart(delta: Int) {
        // The smart folder and count mailboxes share one list of count + 1 slots, so valid targets
        // run from 0 to count. For example, with 2 mailboxes and index 2, a step of +1 gives 3 > 2
        // and is refused. With index 1, a step of -1 gives 0 and reports place 1 of 3.
        val target = SmartFolder.index + delta
        val count = AccountStore.accounts.size
        if (target < 0) {
            say("Умная папка уже первая в списке почты"); return
        }
        if (target > count) {
            say("Умная папка уже последняя в списке почты"); return
        }
        SmartFolder.position = target
        say((if (delta < 0) "Перемещена выше" else "Перемещена ниже") +
            ". Место в списке почты: " + (target + 1) + " из " + (count + 1))
    }

    private fun smartMenu() {
        // Labels are built each time the menu opens, so they show the current mode, period, folder
        // kinds and toggle states.
        val pairs = buildList {
            add("Обновить умную папку" to { refreshSmart(true) })
            add("Отметить все письма прочитанными" to {
                // Only unread messages are passed, so ones already read are not flagged again. An
                // empty list is passed when everything is read.
                smartFlag(smartItems.filter { !it.m.seen }, Flags.Flag.SEEN, true)
            })
            add("Какие письма: " + SmartFolder.modeTitle.lowercase() to {
                val m = SmartFolder.modes
                choose("Какие письма показывать", m.map { it.second },
                    m.indexOfFirst { it.first == SmartFolder.mode }) {
                    SmartFolder.mode = m[it].first; smartChanged("Показываются: " + m[it].second.lowercase())
                }
            })
            add("Срок: " + SmartFolder.periodTitle.lowercase() to {
                val p = SmartFolder.periods
                choose("За какой срок", p.map { it.second },
                    p.indexOfFirst { it.first == SmartFolder.days }) {
                    SmartFolder.days = p[it].first; smartChanged(p[it].second)
                }
            })
            add("Из каких папок: " + SmartFolder.kindsTitle to {
                val rows = SmartFolder.kinds
                // Boxes start ticked for the folder kinds the smart folder already includes.
                val sel = BooleanArray(rows.size) { SmartFolder.includes(rows[it].first) }
                multiChoice("Из каких папок", rows.map { it.second }, sel) {
                    // Every row is written back, not only the ones the user changed.
                    rows.forEachIndexed { i, r -> SmartFolder.setKind(r.first, sel[i]) }
                    smartChanged("Папки: " + SmartFolder.kindsTitle)
                }
            })
            // Mailbox selection is offered only when more than one mailbox exists.
            if (AccountStore.accounts.size > 1) add("Из каких ящиков" to {
                // The copied list keeps sel indexes matched to the same accounts while the dialog
                // is open.
                val accounts = AccountStore.accounts.toList()
                val sel = BooleanArray(accounts.size) { SmartFolder.includesAccount(accounts[it]) }
                multiChoice("Из каких ящиков", accounts.map { it.title }, sel) {
                    accounts.forEachIndexed { i, a -> SmartFolder.setAccount(a, sel[i]) }
                    smartChanged("Ящики выбраны")
                }
            })
            // Два противоположных переключателя. Показываем только то действие, которое сейчас
            // применимо: если значение уже включено, повторная кнопка ничего не изменит.
            add((if (SmartFolder.attachmentsOnly) "Показывать письма без вложений"
                else "Только письма с вложениями") to {
                // Each toggle flips the current value, and the reported text follows the new
                // value.
                SmartFolder.attachmentsOnly = !SmartFolder.attachmentsOnly
                smartChanged(if (SmartFolder.attachmentsOnly) "Только письма с вложениями"
                    else "Показываются и письма без вложений")
            })
            add((if (SmartFolder.fromBookOnly) "Письма от всех отправителей"
                else "Только от отправителей из адресной книги") to {
                SmartFolder.fromBookOnly = !SmartFolder.fromBookOnly
                smartChanged(
                    if (SmartFolder.fromBookOnly) "Только письма от отправителей из адресной книги"
                    else "Письма от всех отправителей"
                )
            })
            add("Переместить выше в списке почты" to { moveSmart(-1) })
            add("Переместить ниже в списке почты" to { moveSmart(1) })
            add("Переименовать" to {
                // render is called after the title is set, so the list shows the new name.
                input("Название умной папки", "Название", SmartFolder.title) { n ->
                    SmartFolder.title = n; render(); say("Умная папка переименована: " + SmartFolder.title)
                }
            })
            add("Настройки умной папки" to {
                // The "page" extra with value "smart" selects the settings section that is opened.
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_PAGE, "smart"))
            })
            add("Скрыть умную папку" to {
                // The folder is disabled before leaveSmart runs, so the screen moves away from a
                // folder that is now hidden.
                SmartFolder.enabled = false; leaveSmart()
                say("Умная папка скрыта. Включить её снова можно в настройках, раздел «Умная папка»")
            })
        }
        actions(SmartFolder.title, pairs)
    }

    // ---- импорт адресной книги: файлом vCard/CSV/LDIF или из телефонных контактов ----

    private fun importAddresses() {
        actions("Импорт адресной книги", listOf(
            "Из файла vCard, CSV или LDIF (Outlook, Thunderbird, The Bat!, Gmail, Яндекс, Mail.ru и другие)" to {
                // Any MIME type is allowed because vCard, CSV and LDIF files carry varied types.
                // The picked document returns through onActivityResult with request code REQ_IMPORT.
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                // The catch shows a toast when no app can handle the open-document request.
                try { startActivityForResult(i, REQ_IMPORT) } catch (e: Exception) {
                    toast("Не удалось открыть выбор файла")
                }
            },
            "Из контактов телефона" to {
                // With permission already granted, contacts are read at once. Otherwise the answer
                // arrives in onRequestPermissionsResult with request code REQ_CONTACTS.
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                    importPhoneContacts()
                } else
                    requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), REQ_CONTACTS)
            }
        ))
    }

    private fun importPhoneContacts() {
        // контакты читаются в фоне, найденные адреса показываются на подтверждение
        bg({ AddressImport.phoneContacts(this) }) { confirmImport(it) }
    }

    /*
     * The main mail screen turns gestures and menu choices into actions: writing a message,
     * refreshing, searching, muting notifications, and importing or exporting the address book. Export
     * opens the system document picker with request code 51 (vCard) or 52 (CSV). Import results come
     * back with code 50. onActivityResult sorts the results by code, runs the file work through bg,
     * and handles the outcome in callbacks. The account, folder and smart fields hold the current
     * position, and compose and search read them. A contacts permission answer with code 60 starts the
     * phone contacts import.
     */

    /**
     * found may contain the same address more than once, so the prompt shows the distinct count.
     * If 5 pairs hold 4 distinct addresses and 1 is already in the book, addToBook gives (3, 1),
     * and the report reads "Добавлено адресов: 3. Уже были в адресной книге: 1."
     */
    private fun confirmImport(found: List<Pair<String, String>>) {
        val n = AddressImport.distinctCount(found)
        if (n == 0) {
            info("Импорт адресной книги", "Адресов электронной почты не найдено.")
            return
        }
        confirm(
            "Найдено адресов: $n. Добавить их в адресную книгу? Адреса, " +
                "которые уже есть в книге, не повторятся.",
            "Добавить"
        ) {
            val (added, existing) = AddressImport.addToBook(found)
            info(
                "Импорт адресной книги",
                "Добавлено адресов: $added." +
                    (if (existing > 0) " Уже были в адресной книге: $existing." else "")
            )
        }
    }

    /** Экспорт адресной книги в файл обмена (vCard / CSV). */
    private fun exportAddresses() {
        // Checking for an empty book first means the picker never opens just to write an empty
        // file.
        if (AddressBook.contacts.isEmpty()) {
            info("Экспорт адресной книги", "Адресная книга пуста.")
            return
        }
        // Each option starts its own document request. The code it passes (REQ_EXPORT_VCF or
        // REQ_EXPORT_CSV) is the only thing onActivityResult uses later to pick the export format.
        actions("Экспорт адресной книги", listOf(
            "vCard — для Outlook, Thunderbird, Gmail, телефона (.vcf)"
                to { exportAddressesCreate("text/x-vcard", "Адресная книга.vcf", REQ_EXPORT_VCF) },
            "CSV — для таблиц и других программ (.csv)"
                to { exportAddressesCreate("text/csv", "Адресная книга.csv", REQ_EXPORT_CSV) }
        ))
    }

    private fun exportAddressesCreate(mime: String, name: String, code: Int) {
        // The suggested file name goes in EXTRA_TITLE, so the user can still rename it in the
        // picker.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            startActivityForResult(intent, code)
        } catch (e: Exception) {
            // If no app can handle ACTION_CREATE_DOCUMENT, startActivityForResult throws, and the
            // user sees a toast instead of a crash.
            toast("Не удалось открыть выбор папки")
        }
    }

    private fun displayName(uri: Uri): String {
        // Имя файла подсказывает формат при импорте (книга.vcf).
        return try {
            // The result is an empty string when the query returns null, finds no rows, holds a
            // null name, or throws. AddressImport.read then gets "" as the name.
            contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) ?: "" else "" } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a missing URI ends the handling here, so the file branches below
        // never see a null URI.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        when (requestCode) {
            REQ_IMPORT -> bg({
                // The whole file is read into memory. A null stream becomes an empty array, and
                // AddressImport.read still receives it.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: ByteArray(0)
                AddressImport.read(bytes, displayName(uri))
            }, { confirmImport(it) }, {
                showError("Не удалось прочитать адресную книгу: ${it.message}")
            })
            REQ_EXPORT_VCF, REQ_EXPORT_CSV -> bg({
                // The request code decides the format, so REQ_EXPORT_VCF gives vCard and
                // REQ_EXPORT_CSV gives CSV. The text is always written as UTF-8.
                val text = if (requestCode == REQ_EXPORT_VCF) AddressImport.exportVCard()
                    else AddressImport.exportCsv()
                contentResolver.openOutputStream(uri)?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                }
            }, {
                // The count in the message is read from AddressBook when this callback runs.
                say("Адресная книга сохранена, адресов: ${AddressBook.contacts.size}")
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CONTACTS) return
        // firstOrNull treats an empty grantResults array, as when the request was interrupted, the
        // same as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            importPhoneContacts()
        } else {
            toast("Без доступа к контактам импорт из телефона невозможен")
        }
    }

    private fun addAccount() {
        startActivity(Intent(this, AccountEditActivity::class.java))
    }

    private fun showMenu() {
        val muteTitle = if (Prefs.muted) {
            // muteUntil is shown as 24-hour HH:mm in the device's default time zone. Locale.US
            // keeps the digits Latin.
            val until = SimpleDateFormat("HH:mm", Locale.US)
                .format(Date(Prefs.muteUntil))
            "Уведомления отключены до $until. Включить"
        } else "Отключить все уведомления"
        actions("Меню", listOf(
            "Написать сообщение" to { compose() },
            "Обновить список писем во всех ящиках" to { refreshAll() },
            "Обновить текущую папку" to { refreshFolder(true, true) },
            "RSS-ленты" to {
                startActivity(Intent(this, RssActivity::class.java))
            },
            muteTitle to { muteMenu() },
            "Поиск писем" to {
                // In smart mode there is no single account, so search uses the store's current
                // account and falls back to INBOX when no folder is set.
                val acc = if (smart) AccountStore.current else account
                if (acc != null) {
                    startActivity(
                        Intent(this, SearchActivity::class.java)
                            .putExtra(SearchActivity.EXTRA_ACCOUNT, acc.id)
                            .putExtra(SearchActivity.EXTRA_FOLDER, folder?.fullName ?: "INBOX")
                    )
                }
            },
            "Адресная книга" to {
                startActivity(Intent(this, AddressBookActivity::class.java))
            },
            "Импорт адресной книги из других почтовых программ" to { importAddresses() },
            "Экспорт адресной книги в файл" to { exportAddresses() }
        ))
    }

    /** Отключение/включение всех уведомлений на выбранный срок. */
    private fun muteMenu() {
        // While muted, the menu item unmutes at once by setting muteUntil to 0, without offering
        // durations.
        if (Prefs.muted) {
            Prefs.muteUntil = 0L
            say("Уведомления включены")
            return
        }
        val options = listOf(
            "на 30 минут" to 30,
            "на 2 часа" to 120,
            "на 5 часов" to 300,
            "на 12 часов" to 720,
            "на 24 часа" to 1440
        )
        actions("Отключить все уведомления", options.map { (t, min) ->
            t to {
                // Minutes become an absolute deadline in milliseconds. For example, 120 minutes
                // adds 7,200,000 ms to the current time.
                Prefs.muteUntil = System.currentTimeMillis() + min * 60_000L
                // Setting the deadline alone would leave notifications that are already showing on
                // screen. This call clears them.
                Notifier.cancelAll(this)
                say("Уведомления отключены $t")
            }
        })
    }

    private fun showMore() {
        actions(
            "Ещё",
            listOf(
                "Создать шаблон" to {
                    startActivity(Intent(this, TemplatesActivity::class.java))
                },
                "Настройки" to {
                    startActivity(Intent(this, SettingsActivity::class.java))
                },
                "О приложении" to {
                    startActivity(Intent(this, AboutActivity::class.java))
                },
                "Выйти из приложения" to { finish() }
            )
        )
    }

    private fun compose() {
        // Without any account there is no sender, so the user is asked to add mail first.
        if (AccountStore.accounts.isEmpty()) {
            toast("Сначала добавьте почту")
            return
        }
        startActivity(
            Intent(this, ComposeActivity::class.java)
                .putExtra("account", (account ?: AccountStore.current)?.id)
        )
    }

    /**
     * Returns true for every gesture handled here. Returning false for any other gesture leaves it
     * to the caller.
     */
    override fun onGesture(action: String): Boolean = when (action) {
        "prevAccount" -> { switchAccount(-1); true }
        "nextAccount" -> { switchAccount(1); true }
        "prevFolder" -> { switchFolder(-1); true }
        "nextFolder" -> { switchFolder(1); true }
        "refreshFolder" -> { refreshFolder(reloadFolders = true, announce = true); true }
        "refreshAll" -> { refreshAll(); true }
        "menu" -> { showMenu(); true }
        "compose" -> { compose(); true }
        "more" -> { showMore(); true }
        "smart" -> {
            // Entering the smart folder needs it to be enabled and at least one account to exist.
            // Either failure gives the same spoken message.
            if (!SmartFolder.enabled || AccountStore.accounts.isEmpty()) {
                say("Умная папка выключена в настройках")
            } else enterSmart()
            true
        }
        else -> false
    }

    /*
     * Holds what the main screen is showing (an account or the smart folder, the open folder, the rows
     * and the expanded threads) and changes it in response to key combinations and Back. Account and
     * folder stepping share one pattern: find the current index, add the direction and refuse to step
     * past either end. Back undoes one layer per press, in a fixed order: pending folder move, open
     * folder panel, selection mode, an expanded thread, and only then the default action. Leaving the
     * screen schedules background checks, and a real finish also empties trash folders on a worker
     * thread.
     */

    // переключение ящика комбинацией: dir = +1 следующий, -1 предыдущий
    private fun switchAccount(dir: Int) {
        val accs = AccountStore.accounts
        if (accs.isEmpty()) { say("Почтовых ящиков нет"); return }
        // общий список с местом для умной папки (null = умная)
        val all = accs.toMutableList<Account?>()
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
