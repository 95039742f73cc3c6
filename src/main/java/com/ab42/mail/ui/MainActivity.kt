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

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Colors
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import com.ab42.mail.core.Updater
import com.ab42.mail.work.PushService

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

    private var account: Account? = null
    private var folder: FolderInfo? = null
    private var folders: List<FolderInfo> = emptyList()
    private var messages: MutableList<MessageInfo> = mutableListOf()
    /**
     * Cleared whenever onResume finds a different account.
     */
    private val expandedThreads = mutableSetOf<String>()
    private var loading = false
    private var hasMore = false
    private var smartLoading = false
    private var smartItems: List<SmartRef> = emptyList()
    private val smartSticky = HashSet<String>()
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
    private var selectMode = false
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionButton: Button
    /**
     * Cleared together with selectMode by loadFromCache.
     */
    private val selected = mutableSetOf<Long>()
    private var movingFolder: String? = null
    private var movingEntry: String? = null
    private lateinit var accountButton: Button
    private lateinit var folderButton: Button
    private lateinit var status: TextView
    private lateinit var listView: ListView
    private lateinit var adapter: RowAdapter

    private var foldersOpen = false
    private var items: List<Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        // With no accounts, the screen offers to add one and skips the automatic update check.
        // Updater.schedule below runs in both cases.
        if (AccountStore.accounts.isEmpty())
            confirm("Почтовых ящиков пока нет. Добавить почту сейчас?", "Добавить") { addAccount() }
        else if (Updater.auto && !updateChecked) {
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
        main.addView(selectors, LinearLayout.LayoutParams(-1, -2))

        listView = list()
        adapter = RowAdapter(this, emptyList())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, pos, _ -> click(pos) }
        listView.setOnItemLongClickListener { _, _, pos, _ -> longClick(pos); true }
        // Zero height with weight 1 lets the list fill the space between the selectors and the
        // selection bar.
        main.addView(listView, LinearLayout.LayoutParams(-1, 0, 1f))
        selectionButton = button("Действия", 0, null, true) { selectionActions() }
        selectionBar = buttonGrid(listOf(
            selectionButton,
            button("Снять выделение", 0, null, true) { endSelection(true) }
        ))
        // Stays hidden until selection mode is entered.
        selectionBar.visibility = View.GONE
        main.addView(selectionBar, LinearLayout.LayoutParams(-1, -2))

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
}
