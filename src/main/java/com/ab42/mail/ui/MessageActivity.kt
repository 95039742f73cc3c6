/*
 * Shows one mail message and lets the user act on it and move to other messages. onCreate reads
 * the account, folder and UID from the intent, builds the header, attachment list, body and button
 * grid, and then calls load(). load() fills info and content from MailCache, or fetches the body
 * in the background. show() then renders the header, body and attachments. Navigation goes through
 * next(), or nextSmart() when smart-folder keys were passed. Both only change acc, folder and uid
 * and then call load() again, so every view refresh goes through that one path. Attachment open,
 * save and auto-download all share withFile(), which downloads a file only when no local copy
 * exists.
 */
package com.ab42.mail.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.AttachmentInfo
import com.ab42.mail.core.Colors
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.HtmlText
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageContent
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.FilesProvider
import java.io.File
import javax.mail.Flags

/** Окно чтения письма. */
class MessageActivity : BaseActivity() {
    companion object {
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_FOLDER = "folder"
        const val EXTRA_UID = "uid"
        const val EXTRA_ORDER = "order"   // список UID для навигации
        const val EXTRA_SMART = "smart"   // ключи писем умной папки для навигации
        /**
         * Request code that matches the document picker result in onActivityResult back to
         * saveAttachment.
         */
        private const val REQ_SAVE = 10
    }

    private lateinit var acc: Account
    private lateinit var folder: FolderInfo
    /**
     * Stays 0 when the intent carries no UID, and no cached message is then found for it.
     */
    private var uid = 0L
    /**
     * Message order used by next() inside a single folder. It is ignored whenever smartOrder is
     * set.
     */
    private var order: LongArray = longArrayOf()
    private var smartOrder: Array<String>? = null

    /**
     * Cached list entry for the current UID. It is null when the message is not in the cached
     * list, and then the reply, forward, delete and more-actions handlers do nothing.
     */
    private var info: MessageInfo? = null
    /**
     * Stays null until the body comes from the cache or the server, and show() draws nothing while
     * it is null.
     */
    private var content: MessageContent? = null

    private lateinit var titleView: TextView
    private lateinit var header: TextView
    private lateinit var attachBox: LinearLayout
    private lateinit var body: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val a = AccountStore.find(intent.getStringExtra(EXTRA_ACCOUNT))
        // acc is lateinit, so the early return is required. The rest of onCreate and every handler
        // would throw on an unset account.
        if (a == null) { finish(); return }
        acc = a
        val folderName = intent.getStringExtra(EXTRA_FOLDER) ?: "INBOX"
        // A folder that is missing from the cached folder list gets a minimal FolderInfo that uses
        // its name for both fields.
        folder = MailCache.folders(acc.id).firstOrNull { it.fullName == folderName }
            ?: FolderInfo(folderName, folderName)
        uid = intent.getLongExtra(EXTRA_UID, 0L)
        // Without an order extra the list holds only the current UID, so next() at once reports
        // the first or last message.
        order = intent.getLongArrayExtra(EXTRA_ORDER) ?: longArrayOf(uid)
        smartOrder = intent.getStringArrayExtra(EXTRA_SMART)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val more = button("Ещё", 0xA10002, "Ещё действия с письмом", onClick = { moreActions() })
        titleView = topBar(root, "Письмо", button("Назад", onClick = { finish() }), more)

        val box = vertical()
        header = text("", Colors.text).apply { isFocusable = true }
        box.addView(header)
        attachBox = vertical().apply { setPadding(0, 0, 0, 0) }
        box.addView(attachBox)
        box.addView(text("Текст письма", heading = true))
        body = text("Загрузка…")
        body.setTextIsSelectable(true)
        body.setLinksClickable(true)
        // LinkMovementMethod is what makes tapped link spans respond. Text selection alone does
        // not.
        body.movementMethod = LinkMovementMethod.getInstance()
        box.addView(body)
        // Height 0 with weight 1 gives the scrolling content all the space the button grid leaves.
        root.addView(scroll(box), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        root.addView(buttonGrid(listOf(
            button("Ответить", compact = true) {
                info?.let { MessageOps.reply(this, acc, folder.fullName, it, all = false) }
            },
            button("Ответить всем", compact = true) {
                info?.let { MessageOps.reply(this, acc, folder.fullName, it, all = true) }
            },
            button("С цитатой", onClick = {
                info?.let { MessageOps.reply(this, acc, folder.fullName, it, all = false, quote = 1) }
            }, hint = "Ответить с цитатой всего сообщения", compact = true),
            button("С цитатой части", onClick = {
                info?.let { MessageOps.reply(this, acc, folder.fullName, it, all = false, quote = 2) }
            }, hint = "Ответить с цитатой части сообщения", compact = true),
            button("Переслать", compact = true) {
                info?.let { MessageOps.forward(this, acc, folder.fullName, it) }
            },
            button("Удалить", compact = true, onClick = {
                info?.let { m -> MessageOps.delete(this, acc, folder, listOf(m)) { next(+1, closeIfNone = true) } }
            }),
            button("Предыдущее", onClick = { next(-1) }, hint = "Предыдущее письмо", compact = true),
            button("Следующее", onClick = { next(+1) }, hint = "Следующее письмо", compact = true)
        )), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
        Sounds.play(SoundEvent.OPEN)
        // load() runs only after the views exist, because it writes to titleView, header and body.
        load()
    }

    override fun finish() {
        // Runs for every close, including the early finish() in onCreate when no account is found.
        Sounds.play(SoundEvent.CLOSE)
        super.finish()
    }

    private fun load() {
        // сначала из кэша, иначе подгружаем тело с сервера
        info = MailCache.messages(acc.id, folder.fullName).firstOrNull { it.uid == uid }
        content = MailCache.content(acc.id, folder.fullName, uid)
        showHeader()
        if (content != null) {
            show()
            // Marking as seen here applies only to cached content. On the network path the flag is
            // passed to MailClient.content instead.
            if (Prefs.markReadOnOpen && info?.seen == false) markSeen()
            return
        }
        body.text = "Загрузка…"
        // Snapshots the identity of the message being loaded. The callbacks compare it with the
        // current fields, because next() may change them before the reply arrives.
        val a = acc; val f = folder.fullName; val u = uid
        bg({ MailClient.content(a, f, u, Prefs.markReadOnOpen) }, { c ->
            if (Prefs.markReadOnOpen) {
                // The cache is updated before the staleness check, so the read state is recorded
                // even if the user has moved on.
                MessageOps.updateCache(a, f) { l ->
                    l.firstOrNull { it.uid == u }?.seen = true
                }
            }
            // A late reply for a message the user has already left changes only the cache.
            if (a.id != acc.id || f != folder.fullName || u != uid) return@bg
            content = c
            info?.let { it.seen = it.seen || Prefs.markReadOnOpen }
            show()
        }, { e ->
            if (a.id != acc.id || f != folder.fullName || u != uid) return@bg
            body.text = "Не удалось загрузить письмо. ${MailClient.friendly(e)}"
            Sounds.play(SoundEvent.ERROR)
        })
    }

    private fun markSeen() {
        val m = info ?: return
        // The cached entry and the in-memory info are marked seen only after the server call
        // succeeds. A failure is ignored silently.
        bg({ MailClient.setFlag(acc, folder.fullName, listOf(uid), Flags.Flag.SEEN, true) }, {
            MessageOps.updateCache(acc, folder.fullName) {
                it.firstOrNull { x -> x.uid == uid }?.seen = true
            }
            m.seen = true
        }, {})
    }

    private fun showHeader() {
        val m = info
        val c = content
        // Content fields win over the list entry, and a blank value counts as missing. Example:
        // content subject "" with subjectText "Hi" gives "Hi". If both are absent the subject
        // becomes "(без темы)".
        val subject = c?.subject?.ifBlank { null } ?: m?.subjectText ?: ""
        titleView.text = subject.ifBlank { "(без темы)" }
        header.text = buildList {
            add("От: ${c?.from?.ifBlank { null } ?: m?.sender ?: ""}")
            (c?.to ?: m?.to)?.ifBlank { null }?.let { add("Кому: $it") }
            c?.cc?.ifBlank { null }?.let { add("Копия: $it") }
            add("Тема: ${subject.ifBlank { "(без темы)" }}")
            // With neither content nor info, the date falls back to 0L.
            add("Дата: ${Format.fullDate(c?.date ?: m?.date ?: 0L)}")
            if (m?.flagged == true) add("Помечено")
        }.joinToString("\n")
    }

    private fun show() {
        val c = content ?: return
        showHeader()
        // HTML is used only when the preference allows it and the HTML part is non-blank.
        // Otherwise the plain text is shown and its URLs and addresses are linkified.
        if (Prefs.showHtml && c.html.isNotBlank())
            body.text = HtmlText.toSpanned(c.html)
        else {
            body.text = c.text.ifBlank { "(письмо без текста)" }
            Linkify.addLinks(body, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)  // ссылки в тексте кликабельны
        }
        // Set again after either branch so that HTML spans and Linkify links both respond to taps.
        body.movementMethod = LinkMovementMethod.getInstance()

        // Cleared on every show(), so navigating between messages does not stack old attachment
        // buttons.
        attachBox.removeAllViews()
        if (c.attachments.isNotEmpty()) {
            attachBox.addView(text("Вложения: ${c.attachments.size}", heading = true))
            for (a in c.attachments) {
                // The trim removes the dangling separator when the size is unknown. Example: name
                // "a.pdf" with size 0 gives "a.pdf, ", which becomes "a.pdf".
                val label = "${a.name}, ${if (a.size > 0) Format.size(a.size) else ""}".trimEnd(',', ' ')
                val b = button("Вложение: $label",
                    hint = "Вложение: $label. Нажмите, чтобы открыть, удерживайте, чтобы сохранить",
                    onClick = { openAttachment(a) })
                // Returning true consumes the long press, so it does not also count as a click
                // that opens the file.
                b.setOnLongClickListener { saveAttachment(a); true }
                attachBox.addView(b, fullWidth())
            }
            // Вложения до Prefs.autoDownloadMb МБ скачиваются сразу при показе письма (0 — никогда)
            val limit = Prefs.autoDownloadMb * 1024L * 1024
            // The empty callback only triggers the download. Files that are already on disk cost
            // nothing here.
            for (a in c.attachments) if (a.size in 1..limit) withFile(a) {}
        }
    }

    /** Вложение скачано на диск? Если нет — тянется с сервера и кэшируется. */
    private fun withFile(a: AttachmentInfo, use: (File) -> Unit) {
        // An empty localPath, or a path whose file no longer exists, falls through to a server
        // download.
        val cached = a.localPath.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.exists() }
        if (cached != null) { use(cached); return }
        say("Загрузка вложения ${a.name}")
        // No error callback is passed to bg here, so this code gives the user no message when a
        // download fails.
        bg({ MailClient.downloadAttachment(acc, folder.fullName, uid, a) }, { f ->
            content?.let { MailCache.saveContent(acc.id, folder.fullName, it) }
            Sounds.play(SoundEvent.ATTACHMENT)
            use(f)
        })
    }

    private fun openAttachment(a: AttachmentInfo) = withFile(a) { f ->
        val uri = FilesProvider.uriFor(this, f)
        // The read-permission flag lets the chosen app open the FilesProvider URI.
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, FilesProvider.mime(f.name))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { startActivity(Intent.createChooser(i, "Открыть вложение")) }
        catch (e: Exception) { toast("Нет приложения, которое может открыть этот файл") }
    }

    /**
     * Holds the attachment across the document-picker round trip until onActivityResult.
     */
    private var pendingSave: AttachmentInfo? = null

    /** Запрос пути сохранения (ACTION_CREATE_DOCUMENT), затем копирование. */
    private fun saveAttachment(a: AttachmentInfo) {
        pendingSave = a
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(FilesProvider.mime(a.name)).putExtra(Intent.EXTRA_TITLE, a.name)
        try { startActivityForResult(i, REQ_SAVE) }
        catch (e: Exception) { toast("Не удалось открыть выбор папки") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns early when the picker gave no URI or no save is pending, and also for other
        // request codes and for cancellation.
        val target = data?.data ?: return
        val a = pendingSave ?: return
        if (requestCode != REQ_SAVE || resultCode != RESULT_OK) return
        // withFile makes sure the file is on disk first. The copy into the chosen document then
        // runs in the background.
        withFile(a) { f ->
            bg({ contentResolver.openOutputStream(target)?.use { out ->
                f.inputStream().use { it.copyTo(out) } } },
                { say("Вложение сохранено") })
        }
    }

    private fun moreActions() {
        val m = info ?: return
        // The list is rebuilt on each call, so labels such as spam/not spam and flag/unflag match
        // the current folder and message state.
        val list = mutableListOf<Pair<String, () -> Unit>>(
            "Переместить в папку" to { MessageOps.move(this, acc, folder, listOf(m)) { next(+1, closeIfNone = true) } },
            (if (folder.kind == FolderKind.JUNK) "Не спам" else "В спам") to {
                MessageOps.spam(this, acc, folder, listOf(m)) { next(+1, closeIfNone = true) }
            },
            (if (m.flagged) "Снять пометку" else "Пометить") to {
                // The callback redraws the header so that the "Помечено" line follows the new
                // flag.
                MessageOps.setFlag(this, acc, folder.fullName, listOf(m), Flags.Flag.FLAGGED, !m.flagged) { showHeader() }
            },
            "Отметить непрочитанным" to { MessageOps.setFlag(this, acc, folder.fullName, listOf(m), Flags.Flag.SEEN, false) { finish() } },
            "Добавить отправителя в адресную книгу" to { MessageOps.addToBook(this, m, content) },
            "Копировать текст письма" to {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Письмо", body.text))
                say("Текст письма скопирован")
            },
            "Написать отправителю" to {
                startActivity(Intent(this, ComposeActivity::class.java)
                    .putExtra(EXTRA_ACCOUNT, acc.id).putExtra("to", m.fromAddress))
            }
        )
        // The remove-from-book entry is offered only when the sender's address is already in the
        // address book.
        if (AddressBook.contains(m.fromAddress))
            list.add("Удалить отправителя из адресной книги" to { MessageOps.removeFromBook(this, m) })
        // The browser entry appears only when loaded content has a non-blank HTML part.
        content?.html?.takeIf { it.isNotBlank() }?.let {
            list.add("Показать письмо в браузере" to { openInBrowser() })
        }
        actions("Действия с письмом", list)
    }

    private fun openInBrowser() {
        val c = content ?: return
        // The HTML is written into this message's attachment directory as letter.html, overwriting
        // any earlier copy, and shared through FilesProvider.
        val dir = MailCache.attachmentDir(acc.id, folder.fullName, uid).apply { mkdirs() }
        val f = File(dir, "letter.html")
        f.writeText(c.html)
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(FilesProvider.uriFor(this, f), "text/html")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { startActivity(i) } catch (e: Exception) { toast("Нет браузера, который может открыть письмо") }
    }

    /**
     * Returns true for a gesture it handled and false so that unknown actions fall through.
     */
    override fun onGesture(action: String): Boolean = when (action) {
        "nextMessage" -> { next(+1); true }; "prevMessage" -> { next(-1); true }
        "delete" -> { info?.let { MessageOps.delete(this, acc, folder, listOf(it)) { next(+1, closeIfNone = true) } }; true }
        "reply" -> { info?.let { MessageOps.reply(this, acc, folder.fullName, it, all = false) }; true }
        else -> false
    }

    /**
     * Следующее/предыдущее. closeIfNone — для «удалить и дальше»: на краю
     * остальные листалки говорят «это первое/последнее», а удаление закрывает окно.
     */
    private fun next(dir: Int, closeIfNone: Boolean = false) {
        // Smart-folder keys take priority over the UID order whenever they were passed.
        smartOrder?.let { nextSmart(it, dir, closeIfNone); return }
        val available = MailCache.messages(acc.id, folder.fullName).map { it.uid }.toHashSet()
        // If the current UID is not in order, indexOf gives -1, so the search starts at index 0
        // (dir +1) or at -2 (dir -1). Example: order [5,7,9], uid 7, dir +1 with 9 no longer
        // cached: i reaches 3, and "last" is reported.
        var i = order.indexOf(uid) + dir
        while (i in order.indices && order[i] !in available) i += dir // удалённые пропускаем
        if (i !in order.indices) {
            if (closeIfNone) { finish(); return }
            say(if (dir > 0) "Это последнее письмо" else "Это первое письмо"); return
        }
        uid = order[i]
        load()
        say(info?.let { "${it.sender}, ${it.subjectText}" } ?: "Следующее письмо")
    }

    private fun nextSmart(keys: Array<String>, dir: Int, closeIfNone: Boolean) {
        // The current message is found by its own smart key, and the search steps away from it in
        // the chosen direction.
        var i = keys.indexOf(SmartFolder.key(acc.id, folder.fullName, uid)) + dir
        while (i in keys.indices) {
            val key = keys[i]
            // ключ вида «аккаунт|папка|uid»
            val first = key.indexOf('|')
            val last = key.lastIndexOf('|')
            // A key without two separate '|' characters gets no account, so the loop skips it.
            val a = if (first > 0 && last > first) AccountStore.find(key.substring(0, first)) else null
            val f = if (first > 0 && last > first) key.substring(first + 1, last) else ""
            val u = key.substring(last + 1).toLongOrNull()
            // Only a key whose account exists and whose message is still in that folder's cache is
            // accepted. Deleted or unknown entries are passed over.
            if (a != null && u != null && MailCache.messages(a.id, f).any { it.uid == u }) {
                acc = a
                // The account and folder may change here, so later actions act on the message's
                // own account.
                folder = MailCache.folders(a.id).firstOrNull { it.fullName == f } ?: FolderInfo(f, f)
                uid = u
                load()
                say(info?.let { "${it.sender}, ${it.subjectText}" } ?: "Следующее письмо")
                return
            }
            i += dir
        }
        if (closeIfNone) { finish(); return }
        say(if (dir > 0) "Это последнее письмо" else "Это первое письмо")
    }
}
