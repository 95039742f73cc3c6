/*
 * Talks to a mail account's IMAP and SMTP servers: it keeps one shared IMAP connection per
 * account, lists and classifies folders, pages and searches message headers, downloads bodies and
 * attachments, changes flags, moves and deletes messages, and builds, sends and files outgoing
 * mail. Almost every server operation goes through withStore, which handles work for one account
 * at a time under a per-account lock and reconnects once when the connection has dropped. Folder
 * operations open the folder, do their work and always close it in a finally block. Messages are
 * addressed by UID across calls, never by sequence number. The folder list cached in MailCache is
 * what folderOf reads, so folders or ensureFolders must have run before code that needs the Sent,
 * Drafts or Trash folder.
 */
package com.ab42.mail.mail

import android.content.Context
import android.net.Uri
import com.ab42.mail.core.Account
import com.ab42.mail.core.AttachmentInfo
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.HtmlText
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageContent
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Security
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPMessage
import com.sun.mail.imap.IMAPStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.Locale
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.StoreClosedException
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.FlagTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SubjectTerm
import javax.mail.util.ByteArrayDataSource
import javax.net.ssl.SSLException

/** Клиент к серверам. Работа с письмами — только по UID. */
object MailClient {

    /**
     * Runs once, when the object is first used. It makes JavaMail encode and decode non-ASCII
     * attachment file names, and decode header text leniently instead of failing on loosely formed
     * encoded words.
     */
    init {
        System.setProperty("mail.mime.encodefilename", "true")
        System.setProperty("mail.mime.decodefilename", "true")
        System.setProperty("mail.mime.decodetext.strict", "false")
    }

    /** Один IMAP-store на аккаунт. */
    private val stores = HashMap<String, IMAPStore>()
    /**
     * Maps account id to a monitor object. withStore synchronises on it, so only one thread at a
     * time uses an account's shared store while different accounts run in parallel.
     */
    private val locks = HashMap<String, Any>()

    /**
     * getOrPut runs under the map's own lock, so two threads asking for the same account always
     * get the same object.
     */
    private fun lock(acc: Account): Any = synchronized(locks) {
        locks.getOrPut(acc.id) { Any() }
    }

    // ---------------- соединения ----------------

    private fun imapProps(acc: Account): Properties = Properties().apply {
        // SSL means implicit TLS via the imaps protocol; every other setting uses plain imap,
        // optionally upgraded by STARTTLS below. The protocol name is part of every property key,
        // so keys written for one protocol are not read by the other.
        val proto = if (acc.imapSecurity == Security.SSL) "imaps" else "imap"
        put("mail.store.protocol", proto)
        put("mail.$proto.host", acc.imapHost)
        put("mail.$proto.port", acc.imapPort.toString())
        // Timeouts are in milliseconds: 20 s to connect and 40 s for reads and writes. A hung
        // server therefore ends in a SocketTimeoutException instead of holding the account lock
        // indefinitely.
        put("mail.$proto.connectiontimeout", "20000")
        put("mail.$proto.timeout", "40000")
        put("mail.$proto.writetimeout", "40000")
        put("mail.$proto.peek", "true") // чтение НЕ помечает как прочитанное само
        // Bodies are fetched whole rather than in chunks.
        put("mail.$proto.partialfetch", "false")
        if (acc.imapSecurity == Security.SSL) put("mail.$proto.ssl.enable", "true")
        // The required flag makes the connection fail when the server does not offer STARTTLS,
        // instead of continuing unencrypted.
        if (acc.imapSecurity == Security.STARTTLS) {
            put("mail.$proto.starttls.enable", "true")
            put("mail.$proto.starttls.required", "true")
        }
        // The server certificate must match the host name.
        put("mail.$proto.ssl.checkserveridentity", "true")
    }

    /**
     * Follows the same scheme as imapProps for SMTP, with authentication turned on and 60 s read
     * and write timeouts.
     */
    private fun smtpProps(acc: Account): Properties = Properties().apply {
        val proto = if (acc.smtpSecurity == Security.SSL) "smtps" else "smtp"
        put("mail.transport.protocol", proto)
        put("mail.$proto.host", acc.smtpHost)
        put("mail.$proto.port", acc.smtpPort.toString())
        put("mail.$proto.auth", "true")
        put("mail.$proto.connectiontimeout", "20000")
        put("mail.$proto.timeout", "60000")
        put("mail.$proto.writetimeout", "60000")
        if (acc.smtpSecurity == Security.SSL) put("mail.$proto.ssl.enable", "true")
        if (acc.smtpSecurity == Security.STARTTLS) {
            put("mail.$proto.starttls.enable", "true")
            put("mail.$proto.starttls.required", "true")
        }
        put("mail.$proto.ssl.checkserveridentity", "true")
        // Default charset for MIME text in messages built with this session.
        put("mail.mime.charset", "UTF-8")
    }

    /**
     * Creates a new session and store on every call; nothing is cached here, because reuse is
     * withStore's job. Bad credentials or network errors surface as exceptions, which friendly
     * turns into user text.
     */
    private fun connect(acc: Account): IMAPStore {
        val session = Session.getInstance(imapProps(acc))
        val proto = if (acc.imapSecurity == Security.SSL) "imaps" else "imap"
        val store = session.getStore(proto) as IMAPStore
        store.connect(acc.imapHost, acc.imapPort, acc.loginName, acc.password)
        return store
    }

    /** Отдельное соединение, не из общего набора. */
    fun openSeparate(acc: Account): IMAPStore = connect(acc)

    /**
     * Выполняет работу с общим соединением аккаунта. При обрыве соединения
     * (пропала сеть, уснул сервер) один раз переподключается сам.
     */
    fun <T> withStore(acc: Account, block: (IMAPStore) -> T): T {
        // The account's monitor is held for the whole call, block included, so a second call for
        // the same account waits. Java monitors are reentrant, so block may itself call withStore
        // for the same account on the same thread.
        synchronized(lock(acc)) {
            var attempt = 0
            while (true) {
                var store = synchronized(stores) { stores[acc.id] }
                // A store that is missing, or that has disconnected (for example after a server
                // idle timeout), is replaced with a fresh connection before use.
                if (store == null || !store.isConnected) {
                    store = connect(acc)
                    synchronized(stores) { stores[acc.id] = store }
                }
                try {
                    return block(store)
                } catch (e: Exception) {
                    // Only connection-loss errors count here: a closed store or folder, or an I/O
                    // failure either thrown directly or carried as the cause. Other errors, such
                    // as a missing message, are rethrown at once.
                    val dead = e is StoreClosedException || e is FolderClosedException ||
                            e.cause is IOException || e is IOException
                    // attempt allows exactly one retry. The first loss closes and forgets the
                    // store, and the loop reconnects and runs block again; a second loss is
                    // rethrown. Because block can run twice, whatever it did before the failure
                    // may be repeated.
                    if (dead && attempt < 1) {
                        attempt++
                        try { store.close() } catch (_: Exception) {}
                        synchronized(stores) { stores.remove(acc.id) }
                        continue
                    }
                    throw e
                }
            }
        }
    }

    /**
     * Forgets the account's store immediately, so the next withStore reconnects. The close itself
     * runs on a new thread, so the caller does not wait on the network. Nothing happens when no
     * store is held.
     */
    fun disconnect(acc: Account) {
        val store = synchronized(stores) { stores.remove(acc.id) } ?: return
        Thread { try { store.close() } catch (_: Exception) {} }.start()
    }

    /**
     * Walks the cause chain outward from e and returns the text for the first recognised exception
     * type, so a timeout wrapped inside a MessagingException still gets the timeout text. If
     * nothing matches, it falls back to the top exception's message, or to its class name when
     * there is no message.
     */
    fun friendly(e: Throwable): String {
        var t: Throwable? = e
        while (t != null) {
            when (t) {
                is AuthenticationFailedException ->
                    return "Неверный логин или пароль. Для Яндекса, Mail.ru, Gmail и Рамблера нужен пароль приложения."
                is UnknownHostException ->
                    return "Нет подключения к интернету или неверно указан сервер."
                is SocketTimeoutException ->
                    return "Сервер не отвечает. Попробуйте позже."
                is ConnectException ->
                    return "Не удалось подключиться к серверу. Проверьте адрес сервера и порт."
                is SSLException ->
                    return "Ошибка защищённого подключения к серверу."
            }
            t = t.cause
        }
        return e.message ?: e.javaClass.simpleName
    }

    // ---------------- проверка ящика ----------------

    /** Проверяет вход и по IMAP, и по SMTP. */
    fun test(acc: Account) {
        // Opens and immediately closes a separate IMAP store (not the shared one), then logs in
        // over SMTP. Any failure propagates as an exception; returning normally means both logins
        // worked.
        val store = connect(acc)
        store.close()

        val session = Session.getInstance(smtpProps(acc))
        val transport = session.getTransport(
            if (acc.smtpSecurity == Security.SSL) "smtps" else "smtp"
        )
        transport.connect(acc.smtpHost, acc.smtpPort, acc.loginName, acc.password)
        transport.close()
    }

    // ---------------- папки ----------------

    /** Распознавание по атрибутам особых папок. */
    private fun kindByAttributes(f: IMAPFolder): FolderKind? {
        // INBOX is matched on the full name, case-insensitively, so only the top-level folder
        // qualifies and not a subfolder with that name.
        if (f.fullName.equals("INBOX", ignoreCase = true)) return FolderKind.INBOX
        // Attributes are compared in lower case. If they cannot be read, the folder is treated as
        // having none and falls through to name-based detection.
        val attrs = try { f.attributes.map { it.lowercase(Locale.ROOT) } }
                    catch (_: Exception) { emptyList() }
        return when {
            attrs.contains("\\sent") -> FolderKind.SENT
            attrs.contains("\\trash") -> FolderKind.TRASH
            attrs.contains("\\junk") -> FolderKind.JUNK
            attrs.contains("\\drafts") -> FolderKind.DRAFTS
            attrs.contains("\\archive") -> FolderKind.ARCHIVE
            else -> null
        }
    }

    /**
     * Fallback classification: the folder's last name segment, lower-cased, is checked against
     * common English and Russian names. Anything unknown is OTHER.
     */
    private fun kindByName(f: IMAPFolder): FolderKind {
        val n = f.name.lowercase(Locale.ROOT)
        return when {
            n in listOf("sent", "sent items", "sent messages", "отправленные") -> FolderKind.SENT
            n in listOf("trash", "deleted", "deleted items", "deleted messages",
                "корзина", "удаленные", "удалённые") -> FolderKind.TRASH
            n in listOf("spam", "junk", "bulk mail", "спам") -> FolderKind.JUNK
            n in listOf("drafts", "draft", "черновики") -> FolderKind.DRAFTS
            n in listOf("archive", "архив") -> FolderKind.ARCHIVE
            else -> FolderKind.OTHER
        }
    }

    /**
     * Lists all folders, decides a kind for each, reads their counts and writes the result to
     * MailCache, which folderOf and ensureFolders then read. The whole listing runs inside
     * withStore, so after a reconnect it is repeated from the start.
     */
    fun folders(acc: Account): List<FolderInfo> = withStore(acc) { store ->
        val result = ArrayList<FolderInfo>()
        val seen = HashSet<FolderKind>()
        // Counts from the previous listing, keyed by full name, are reused for folders whose sync
        // is disabled.
        val previous = MailCache.folders(acc.id).associateBy { it.fullName }

        // The pattern "*" lists every folder at every depth. Folders that cannot hold messages, or
        // are marked \Noselect or \NonExistent, are dropped because they cannot be opened.
        val selectable = store.defaultFolder.list("*")
            .map { it as IMAPFolder }
            .filter {
                if ((it.type and javax.mail.Folder.HOLDS_MESSAGES) == 0) return@filter false
                val attrs = runCatching { it.attributes.map { a -> a.lowercase(Locale.ROOT) } }.getOrDefault(emptyList())
                !attrs.contains("\\noselect") && !attrs.contains("\\nonexistent")
            }

        // Сначала по атрибутам — у каждого вида папки только одна.
        val kinds = HashMap<String, FolderKind>()
        for (f in selectable) {
            val k = kindByAttributes(f) ?: continue
            // seen.add returns false for a kind already taken, so only the first folder of each
            // special kind keeps it; INBOX bypasses seen. Example: with two folders flagged \Sent,
            // the first in list order becomes SENT, and the second stays unassigned here and is
            // classified by name in the next pass.
            if (k == FolderKind.INBOX || seen.add(k)) kinds[f.fullName] = k
        }
        // Для тех, у кого стандартных атрибутов нет, — по названию.
        for (f in selectable) {
            if (f.fullName in kinds) continue
            val k = kindByName(f)
            // A name match wins only if that kind is still free. For example, a folder named
            // "Sent" becomes OTHER when another folder already carries the \Sent attribute.
            kinds[f.fullName] = if (k == FolderKind.OTHER || !seen.add(k)) FolderKind.OTHER else k
        }

        for (f in selectable) {
            val kind = kinds[f.fullName] ?: FolderKind.OTHER
            // If the hierarchy separator cannot be read, '/' is assumed.
            val separator = try { f.separator } catch (_: Exception) { '/' }
            val full = f.fullName
            // The display name joins path segments with " / " and shows any INBOX segment as
            // Входящие. For example, INBOX.Work with a '.' separator becomes "Входящие / Work".
            val display = full.split(separator)
                .joinToString(" / ") { if (it.equals("INBOX", true)) "Входящие" else it }

            val info = FolderInfo(full, display, kind)
            val old = previous[f.fullName]
            // Cached counts are reused only when the folder appeared in an earlier listing. A
            // sync-disabled folder seen for the first time is still opened to count its messages.
            if (acc.syncDisabled(full) && old != null) {
                // Синхронизация отключена — не открываем папку ради счётчиков.
                info.total = old.total
                info.unread = old.unread
                result.add(info)
                continue
            }
            // A failure to count one folder is logged and leaves that folder's counts unset by
            // this call, so one bad folder does not fail the whole list.
            try {
                info.total = f.messageCount
                info.unread = f.unreadMessageCount
            } catch (e: Exception) {
                Log.error("Число писем в папке ${f.fullName}", e)
            }
            result.add(info)
        }
        // Sorted by the kind's order, then by name ignoring case.
        result.sortWith(compareBy({ it.kind.order }, { it.name.lowercase(Locale.ROOT) }))
        MailCache.saveFolders(acc.id, result)
        result
    }

    /**
     * Reads only the cache. Returns null until folders has run at least once, or when the account
     * has no folder of that kind.
     */
    fun folderOf(acc: Account, kind: FolderKind): FolderInfo? =
        MailCache.folders(acc.id).firstOrNull { it.kind == kind }

    /**
     * Asks the server only when the cache is empty; a non-empty cache, even a stale one, is used
     * as it is.
     */
    fun ensureFolders(acc: Account) {
        if (MailCache.folders(acc.id).isEmpty()) folders(acc)
    }

    /**
     * name is used as given, so a nested path must use the server's separator. The call throws
     * when the folder already exists or the server refuses; on success the folder is also
     * subscribed.
     */
    fun createFolder(acc: Account, name: String) = withStore(acc) { store ->
        val f = store.getFolder(name)
        if (f.exists()) throw MessagingException("Папка «$name» уже есть.")
        if (!f.create(javax.mail.Folder.HOLDS_MESSAGES)) {
            throw MessagingException("Сервер не разрешил создать папку.")
        }
        f.setSubscribed(true)
    }

    /**
     * Closes the folder if it is open, then deletes it; the true argument asks for subfolders to
     * be deleted as well.
     */
    fun deleteFolder(acc: Account, fullName: String) = withStore(acc) { store ->
        val f = store.getFolder(fullName)
        if (f.isOpen) f.close(false)
        if (!f.delete(true)) throw MessagingException("Сервер не разрешил удалить папку.")
    }

    // ---------------- загрузка писем ----------------

    private fun fetchProfile(): FetchProfile = FetchProfile().apply {
        // Envelope, flags, content type and UID are fetched in one batch, so map can read them
        // without a server round trip for each message.
        add(FetchProfile.Item.ENVELOPE)
        add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO)
        add(UIDFolder.FetchProfileItem.UID)
    }

    /**
     * Converts a fetched message into a list entry. Header reads are wrapped in runCatching, so
     * one malformed header yields empty text instead of failing the whole page.
     */
    private fun map(folder: IMAPFolder, m: Message): MessageInfo {
        val im = m as IMAPMessage
        val sender = runCatching { im.from }.getOrNull()?.firstOrNull() as? InternetAddress
        val to = runCatching { im.getRecipients(Message.RecipientType.TO) }.getOrNull()
        val flags = im.flags
        val contentType = runCatching { im.contentType }.getOrNull() ?: ""
        // The date falls back from sent date to received date to the current time. hasAttachments
        // is only a guess from a top-level multipart/mixed type, without looking at the parts. The
        // To field shows each recipient's personal name when there is one, otherwise the address.
        return MessageInfo(
            uid = folder.getUID(m),
            messageId = runCatching { im.messageID }.getOrDefault("") ?: "",
            inReplyTo = runCatching { im.inReplyTo }.getOrNull() ?: "",
            fromName = sender?.personal.orEmpty(),
            fromAddress = sender?.address.orEmpty(),
            to = to?.joinToString(", ") { (it as? InternetAddress)?.let { a -> a.personal ?: a.address } ?: it.toString() }.orEmpty(),
            subject = runCatching { im.subject }.getOrDefault("") ?: "",
            date = (im.sentDate ?: im.receivedDate ?: Date()).time,
            seen = flags.contains(Flags.Flag.SEEN),
            flagged = flags.contains(Flags.Flag.FLAGGED),
            answered = flags.contains(Flags.Flag.ANSWERED),
            hasAttachments = contentType.startsWith("multipart/mixed", true)
        )
    }

    /**
     * One page of a folder listing: the messages newest first, the folder's total and unread
     * counts at that moment, and hasMore when older messages remain below the page.
     */
    class Page(val messages: List<MessageInfo>, val total: Int, val unread: Int, val hasMore: Boolean)

    /** Страница с конца папки: [beforeUid] — показать то, что старше него. */
    fun messages(acc: Account, folderName: String, count: Int, beforeUid: Long = 0): Page =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            // Opened read-only, so listing never changes any flags.
            folder.open(javax.mail.Folder.READ_ONLY)
            try {
                val total = folder.messageCount
                val unread = folder.unreadMessageCount
                // end is the sequence number of the last message to include: the newest message
                // when paging from the top, or the one just before beforeUid. If beforeUid is no
                // longer in the folder, paging restarts from the newest message.
                val end = if (beforeUid > 0) {
                    val m = folder.getMessageByUID(beforeUid)
                    if (m != null) m.messageNumber - 1 else total
                } else total
                // end is 0 for an empty folder, or when beforeUid is the first message in the
                // folder.
                if (end <= 0) return@withStore Page(emptyList(), total, unread, false)
                // Example: total 120, count 50 and no beforeUid give end 120, start 71 and hasMore
                // true. The next call, with the UID of message 71, gives end 70 and start 21. The
                // call after that gives end 20, start 1 and hasMore false.
                val start = maxOf(1, end - count + 1)
                val msgs = folder.getMessages(start, end)
                folder.fetch(msgs, fetchProfile())
                // UIDs rise with sequence number within a folder, so sorting by UID descending
                // puts the newest message first.
                val list = msgs.map { map(folder, it) }.sortedByDescending { it.uid }
                Page(list, total, unread, start > 1)
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    /**
     * Новые письма во «Входящих» с UID больше [lastUid].
     * Возвращает их и наибольший известный UID.
     */
    fun newInInbox(acc: Account, lastUid: Long): Pair<List<MessageInfo>, Long> =
        withStore(acc) { store ->
            val folder = store.getFolder("INBOX") as IMAPFolder
            folder.open(javax.mail.Folder.READ_ONLY)
            try {
                // UIDNEXT minus one is taken as the highest UID; this can be above every existing
                // UID when the newest messages were removed. If the server reports no UIDNEXT, the
                // UID of the last message is used instead, or 0 for an empty folder.
                val uidNext = folder.uidNext
                val maxUid = if (uidNext > 0) uidNext - 1 else {
                    val n = folder.messageCount
                    if (n > 0) folder.getUID(folder.getMessage(n)) else 0L
                }
                // Nothing is new when maxUid does not exceed lastUid. A negative lastUid also
                // returns no messages and only reports the current maximum, so a caller can use it
                // to set a starting point. Example: lastUid 100 with UIDNEXT 105 fetches messages
                // from UID 101 upward.
                if (lastUid < 0 || maxUid <= lastUid) return@withStore emptyList<MessageInfo>() to maxOf(maxUid, lastUid)
                // An end of -1 means up to the last message; null entries are dropped.
                val msgs = folder.getMessagesByUID(lastUid + 1, UIDFolder.LASTUID).filterNotNull().toTypedArray()
                folder.fetch(msgs, fetchProfile())
                val list = msgs.map { map(folder, it) }
                    .filter { it.uid > lastUid }
                // Returns the larger of maxUid and the highest UID actually found.
                list to maxOf(maxUid, list.maxOfOrNull { it.uid } ?: 0)
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    /** UID писем от отправителей [addresses] — по заголовку FROM, на сервере, без скачивания писем. */
    fun findFrom(acc: Account, folderName: String, addresses: Collection<String>): List<Long> =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            folder.open(javax.mail.Folder.READ_ONLY)
            try {
                // Addresses are trimmed, lower-cased and deduplicated, and blank entries are
                // dropped before any search is sent.
                val wanted = addresses.map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.toSet()
                val result = LinkedHashSet<Long>()
                // Runs one server SEARCH per address. The LinkedHashSet keeps discovery order, and
                // a UID matched through two addresses appears only once.
                for (addr in wanted) {
                    // Строка на сервере — может быть шире искомого адреса, поэтому сверяем точное значение ниже.
                    val found = folder.search(FromStringTerm(addr))
                    if (found.isEmpty()) continue
                    // Only envelope and UID are needed here, which is a lighter fetch than
                    // fetchProfile.
                    val profile = FetchProfile()
                    profile.add(FetchProfile.Item.ENVELOPE)
                    profile.add(UIDFolder.FetchProfileItem.UID)
                    folder.fetch(found, profile)
                    for (m in found) {
                        val from = (m.from?.firstOrNull() as? InternetAddress)?.address?.trim()?.lowercase(Locale.ROOT) ?: continue
                        if (from in wanted) result.add(folder.getUID(m))
                    }
                }
                result.toList()
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    fun search(acc: Account, folderName: String, text: String, limit: Int = 100): List<MessageInfo> =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            folder.open(javax.mail.Folder.READ_ONLY)
            try {
                // The server matches text in either the subject or the From header.
                val term = OrTerm(SubjectTerm(text), FromStringTerm(text))
                val found = folder.search(term)
                // Search results come in sequence order, so takeLast keeps the newest matches.
                // Example: 250 hits with limit 100 keep the last 100.
                val picked = found.takeLast(limit).toTypedArray()
                folder.fetch(picked, fetchProfile())
                picked.map { map(folder, it) }.sortedByDescending { it.uid }
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    // ---------------- содержимое ----------------

    private fun isAttachment(p: Part): Boolean {
        // A part counts as an attachment when its disposition is attachment, or when it has a file
        // name and is not text. A named text part with an inline or missing disposition is
        // therefore treated as body text. A name or disposition that cannot be read is treated as
        // absent.
        val name = try { p.fileName } catch (_: Exception) { null }
        val disp = try { p.disposition } catch (_: Exception) { null }
        return Part.ATTACHMENT.equals(disp, true) ||
                (!name.isNullOrBlank() && !p.isMimeType("text/*"))
    }

    /** Обход дерева частей: собираем текст, HTML и непонятные вложения. */
    private fun walk(p: Part, out: Parts) {
        // Walks the parts depth-first in MIME order. The order in which attachments are added
        // defines their index, and downloadAttachment relies on it by walking the same message
        // again.
        when {
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                for (i in 0 until mp.count) walk(mp.getBodyPart(i), out)
            }
            // An embedded message that is not an attachment is walked as if its parts belonged to
            // this message; otherwise it is kept whole as an attachment.
            p.isMimeType("message/rfc822") && !isAttachment(p) ->
                walk(p.content as Part, out)
            isAttachment(p) ->
                out.attachments.add(p)
            // Only the first text/plain part and the first text/html part are kept. The order of
            // the branches matters: the attachment check comes before the text checks, so a named
            // non-text part never becomes body text.
            p.isMimeType("text/plain") && out.text == null ->
                out.text = readText(p)
            p.isMimeType("text/html") && out.html == null ->
                out.html = readText(p)
            // Text parts left over, such as a second text/plain or a text/calendar part, match
            // none of the branches and are dropped.
            !p.isMimeType("text/*") ->
                out.attachments.add(p) // необычный тип — считаем вложением
        }
    }

    /**
     * content decodes the part using its declared charset. If it returns a raw stream, or decoding
     * fails, the bytes are read as UTF-8; any further failure gives an empty string.
     */
    private fun readText(p: Part): String = try {
        when (val c = p.content) {
            is String -> c
            is InputStream -> String(c.readBytes(), Charsets.UTF_8)
            else -> c.toString()
        }
    } catch (_: Exception) {
        try { String(p.inputStream.readBytes(), Charsets.UTF_8) } catch (_: Exception) { "" }
    }

    /**
     * Decodes RFC 2047 encoded words in the file name and keeps the raw name if decoding fails. A
     * missing or blank name becomes "вложение N", with N counted from 1.
     */
    private fun fileName(p: Part, index: Int): String {
        val raw = try { p.fileName } catch (_: Exception) { null }
        val decoded = raw?.let { try { MimeUtility.decodeText(it) } catch (_: Exception) { it } }
        return decoded?.takeIf { it.isNotBlank() } ?: "вложение ${index + 1}"
    }

    fun content(acc: Account, folderName: String, uid: Long, markSeen: Boolean): MessageContent =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            // Opened read-write only when the message is to be marked as seen; otherwise
            // read-only, and with the peek property set, fetching the body does not set \Seen.
            folder.open(if (markSeen) javax.mail.Folder.READ_WRITE else javax.mail.Folder.READ_ONLY)
            try {
                // A UID that is no longer in the folder, because the message was moved or deleted,
                // gives an error rather than null.
                val m = folder.getMessageByUID(uid) as? MimeMessage
                    ?: throw MessagingException("Письмо не найдено на сервере. Возможно, оно уже удалено или перемещено.")
                val parts = Parts()
                walk(m, parts)

                val sender = m.from?.firstOrNull() as? InternetAddress
                val content = MessageContent(
                    uid = uid,
                    from = m.from?.joinToString(", ") { toUnicode(it) }.orEmpty(),
                    fromAddress = sender?.address.orEmpty(),
                    replyTo = m.replyTo?.joinToString(", ") { toUnicode(it) }.orEmpty(),
                    to = m.getRecipients(Message.RecipientType.TO)?.joinToString(", ") { toUnicode(it) }.orEmpty(),
                    cc = m.getRecipients(Message.RecipientType.CC)?.joinToString(", ") { toUnicode(it) }.orEmpty(),
                    subject = m.subject.orEmpty(),
                    date = (m.sentDate ?: m.receivedDate ?: Date()).time,
                    text = parts.text.orEmpty(),
                    html = parts.html.orEmpty(),
                    messageId = m.messageID.orEmpty(),
                    references = m.getHeader("References")?.firstOrNull().orEmpty()
                )
                // A message with only an HTML body gets a plain-text version derived from the
                // HTML.
                if (content.text.isBlank() && content.html.isNotBlank()) {
                    content.text = HtmlText.toPlain(content.html)
                }
                // Size is that of the encoded part, and multiplying by 3/4 estimates the decoded
                // size for base64; for example, 4000 encoded bytes are shown as 3000. An unknown
                // or zero size shows as 0. index records the walk position that the download uses.
                parts.attachments.forEachIndexed { i, p ->
                    val size = runCatching { p.size.toLong() }.getOrDefault(-1L)
                    content.attachments.add(
                        AttachmentInfo(
                            name = fileName(p, i),
                            size = if (size > 0) size * 3 / 4 else 0,
                            mime = p.contentType?.substringBefore(';').orEmpty(),
                            index = i
                        )
                    )
                }
                // The flag is set only after the body has been read. The content is saved to the
                // cache before the folder closes.
                if (markSeen) m.setFlag(Flags.Flag.SEEN, true)
                MailCache.saveContent(acc.id, folderName, content)
                content
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    /**
     * Formats an address as "Name <address>", or as just the address when the name is blank;
     * addresses that are not internet addresses use toString.
     */
    private fun toUnicode(a: Address): String {
        val i = a as? InternetAddress ?: return a.toString()
        return (if (i.personal.isNullOrBlank()) i.address else "${i.personal} <${i.address}>") ?: a.toString()
    }

    /**
     * Re-reads the message and walks it again, so the attachment at att.index matches the list
     * that content produced as long as the message has not changed. The file goes into the cache
     * directory for this account, folder and UID, and replaces any file of the same name.
     */
    fun downloadAttachment(acc: Account, folderName: String, uid: Long, att: AttachmentInfo): File =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            folder.open(javax.mail.Folder.READ_ONLY)
            try {
                val m = folder.getMessageByUID(uid)
                    ?: throw MessagingException("Письмо не найдено на сервере.")
                val parts = Parts()
                walk(m, parts)
                val part = parts.attachments.getOrNull(att.index)
                    ?: throw MessagingException("Вложение не найдено.")
                val dir = MailCache.attachmentDir(acc.id, folderName, uid).apply { mkdirs() }
                // Characters that common file systems forbid in names (\ / : * ? " < > |) are
                // replaced with underscores.
                val safe = att.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val file = File(dir, safe)
                part.inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
                // Records the path on att itself, so callers holding that object can see where the
                // file is.
                att.localPath = file.path
                file
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    // ---------------- операции с письмами ----------------

    private fun <T> inFolder(acc: Account, folderName: String, write: Boolean, block: (IMAPFolder) -> T): T =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            // Shared shape for simple operations: open the folder read-write or read-only, run
            // block, and always close without expunging. It runs inside withStore, so block gets
            // the same single reconnect retry.
            folder.open(if (write) javax.mail.Folder.READ_WRITE else javax.mail.Folder.READ_ONLY)
            try { block(folder) } finally { try { folder.close(false) } catch (_: Exception) {} }
        }

    /**
     * UIDs that are no longer in the folder come back as null and are dropped, so unknown UIDs are
     * silently skipped.
     */
    private fun byUids(folder: IMAPFolder, uids: Collection<Long>) =
        folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()

    /**
     * Sets or clears one flag on all the given messages in a single call.
     */
    fun setFlag(acc: Account, folderName: String, uids: Collection<Long>, flag: Flags.Flag, on: Boolean) =
        inFolder(acc, folderName, true) { f ->
            f.setFlags(byUids(f, uids), Flags(flag), on)
        }

    /** Пометить прочитанным всё непрочитанное. Использует SEARCH — не качает все письма. */
    fun markAllRead(acc: Account, folderName: String) = inFolder(acc, folderName, true) { f ->
        val unread = f.search(FlagTerm(Flags(Flags.Flag.SEEN), false))
        // The SEARCH for unseen messages runs on the server, and nothing is changed when there are
        // none.
        if (unread.isNotEmpty()) f.setFlags(unread, Flags(Flags.Flag.SEEN), true)
    }

    fun move(acc: Account, folderName: String, uids: Collection<Long>, target: String) =
        withStore(acc) { store ->
            val folder = store.getFolder(folderName) as IMAPFolder
            folder.open(javax.mail.Folder.READ_WRITE)
            try {
                val msgs = byUids(folder, uids)
                // Nothing to do when none of the UIDs exist in the folder.
                if (msgs.isEmpty()) return@withStore
                val dest = store.getFolder(target)
                // MOVE — одной командой.
                // Без неё — копирование, пометка на удаление и expunge.
                if (store.hasCapability("MOVE")) {
                    folder.moveMessages(msgs, dest)
                } else {
                    // Copies the messages, marks the source messages as deleted, then expunges the
                    // given messages.
                    folder.copyMessages(msgs, dest)
                    folder.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                    folder.expunge(msgs)
                }
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }

    /**
     * Marks the given messages as deleted and expunges them; no copy goes to Trash.
     */
    fun deletePermanently(acc: Account, folderName: String, uids: Collection<Long>) =
        inFolder(acc, folderName, true) { f ->
            val msgs = byUids(f, uids)
            if (msgs.isNotEmpty()) {
                f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                f.expunge(msgs)
            }
        }

    /**
     * Удаление в корзину. Если папка уже корзина или переносить некуда —
     * письмо удаляется окончательно.
     */
    fun delete(acc: Account, folder: FolderInfo, uids: Collection<Long>) {
        // Trash comes from the cached folder list. Without it, or when the source folder is
        // already Trash, deletion is permanent.
        val trash = folderOf(acc, FolderKind.TRASH)
        if (trash != null && folder.kind != FolderKind.TRASH) {
            move(acc, folder.fullName, uids, trash.fullName)
        } else {
            deletePermanently(acc, folder.fullName, uids)
        }
    }

    /**
     * «Очистить папку». Возвращает число удалённых писем.
     * [keepFlagged] — помеченные звёздочкой не трогаем.
     */
    fun emptyFolder(acc: Account, folder: FolderInfo, keepFlagged: Boolean): Int {
        val trash = folderOf(acc, FolderKind.TRASH)
        // Deletion is permanent for the Trash and Junk folders, or when no Trash exists; otherwise
        // the messages go to Trash.
        val permanent = trash == null || folder.kind == FolderKind.TRASH || folder.kind == FolderKind.JUNK

        return withStore(acc) { store ->
            val f = store.getFolder(folder.fullName) as IMAPFolder
            f.open(javax.mail.Folder.READ_WRITE)
            try {
                // With keepFlagged, a server SEARCH selects only messages without \Flagged;
                // otherwise every message in the folder is selected.
                val msgs = if (keepFlagged) {
                    f.search(FlagTerm(Flags(Flags.Flag.FLAGGED), false))
                } else f.messages
                if (msgs.isEmpty()) return@withStore 0
                if (permanent) {
                    f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                    f.expunge(msgs)
                } else {
                    // trash is non-null here because permanent is false.
                    val dest = store.getFolder(trash!!.fullName)
                    if (store.hasCapability("MOVE")) f.moveMessages(msgs, dest)
                    else {
                        f.copyMessages(msgs, dest)
                        f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                        f.expunge(msgs)
                    }
                }
                // Returns the number of messages selected, after they have been moved or expunged.
                msgs.size
            } finally {
                try { f.close(false) } catch (_: Exception) {}
            }
        }
    }

    // ---------------- отправка ----------------

    /** Имя файла вложения по его URI. */
    fun attachName(ctx: Context, uri: Uri): String {
        // Asks the content provider for the display name. On an empty cursor, a null value or an
        // error, it falls back to the URI's last path segment, and then to "файл".
        try {
            ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { return it } }
        } catch (_: Exception) {}
        return uri.lastPathSegment ?: "файл"
    }

    /** Собирает MIME-сообщение. Вложения читаются из URI сразу. */
    fun build(ctx: Context, acc: Account, m: OutMessage, session: Session): MimeMessage {
        // Built with the SMTP session, so that session's UTF-8 default charset applies.
        val msg = MimeMessage(session)
        // The sender name is encoded as UTF-8; a blank name gives an address-only From.
        msg.setFrom(InternetAddress(acc.email, acc.senderName.takeIf { it.isNotBlank() }, "UTF-8"))

        // Semicolons are accepted as separators by turning them into commas, and parse in
        // non-strict mode tolerates loose formatting. Names are encoded as UTF-8, like From's.
        // An empty field sets no header.
        fun parse(list: String) = InternetAddress.parse(list.replace(';', ','), false)
            .onEach { it.setPersonal(it.personal, "UTF-8") }
        if (m.to.isNotBlank()) msg.setRecipients(Message.RecipientType.TO, parse(m.to))
        if (m.cc.isNotBlank()) msg.setRecipients(Message.RecipientType.CC, parse(m.cc))

        // copyToSelf adds the account's own address to Bcc, after any existing Bcc list.
        val bcc = if (m.copyToSelf) {
            if (m.bcc.isBlank()) acc.email else "${m.bcc}, ${acc.email}"
        } else m.bcc
        if (bcc.isNotBlank()) msg.setRecipients(Message.RecipientType.BCC, parse(bcc))

        // The subject is encoded as UTF-8. The date is the time of building, so every saved draft
        // gets a fresh date.
        msg.setSubject(m.subject, "UTF-8")
        msg.setSentDate(Date())
        // The reply threading headers are set only when present.
        if (m.inReplyTo.isNotBlank()) msg.setHeader("In-Reply-To", m.inReplyTo)
        if (m.references.isNotBlank()) msg.setHeader("References", m.references)
        msg.setHeader("X-Mailer", "Example Client for Android")

        // Without attachments, the body is a single text part. With them, it becomes a
        // multipart/mixed with the text first and one part per URI.
        if (m.attachments.isEmpty()) {
            msg.setText(m.text, "UTF-8")
        } else {
            val mp = MimeMultipart("mixed")
            val body = MimeBodyPart()
            body.setText(m.text, "UTF-8")
            mp.addBodyPart(body)
            for (uri in m.attachments) {
                val name = attachName(ctx, uri)
                val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                val stream = ctx.contentResolver.openInputStream(uri)
                    ?: throw MessagingException("Не удалось прочитать файл $name")
                // Each file is read fully into memory. A URI that cannot be opened aborts the
                // whole build.
                val bytes = stream.use { it.readBytes() }
                val part = MimeBodyPart()
                part.dataHandler = DataHandler(ByteArrayDataSource(bytes, mime))
                // The file name is encoded as UTF-8 in base64 (RFC 2047 "B" encoding), so
                // non-ASCII names survive transport.
                part.fileName = MimeUtility.encodeText(name, "UTF-8", "B")
                part.disposition = Part.ATTACHMENT
                mp.addBodyPart(part)
            }
            msg.setContent(mp)
        }
        // saveChanges fills in derived headers, such as Message-ID and transfer encodings, before
        // the message is sent or appended.
        msg.saveChanges()
        return msg
    }

    /**
     * Order of steps: load the folder list if it is empty, build, send over SMTP, then file a copy
     * and remove the draft. Only the build and SMTP steps can throw to the caller; the later steps
     * only log their errors, so a message that was sent is never reported as failed.
     */
    fun send(ctx: Context, acc: Account, m: OutMessage) {
        // Без списка папок не найти «Отправленные» и «Черновики».
        try { ensureFolders(acc) } catch (e: Exception) { Log.error("Список папок", e) }
        val session = Session.getInstance(smtpProps(acc))
        val msg = build(ctx, acc, m, session)
        val transport = session.getTransport(if (acc.smtpSecurity == Security.SSL) "smtps" else "smtp")
        transport.connect(acc.smtpHost, acc.smtpPort, acc.loginName, acc.password)
        try {
            transport.sendMessage(msg, msg.allRecipients)
        } finally {
            try { transport.close() } catch (_: Exception) {}
        }

        // Копия в «Отправленные»: письмо уже ушло, поэтому ошибка здесь
        // только записывается в журнал.
        try {
            // The message is marked as seen before appending, so the copy in Sent does not show as
            // unread.
            if (acc.saveSentCopy) folderOf(acc, FolderKind.SENT)?.let { sent ->
                msg.setFlag(Flags.Flag.SEEN, true)
                withStore(acc) { store -> store.getFolder(sent.fullName).appendMessages(arrayOf(msg)) }
            }
        } catch (e: Exception) {
            Log.error("Копия в «Отправленные»", e)
        }

        // Отправленный черновик больше не нужен.
        if (m.draftUid > 0) {
            try {
                folderOf(acc, FolderKind.DRAFTS)?.let {
                    deletePermanently(acc, it.fullName, listOf(m.draftUid))
                }
            } catch (e: Exception) {
                Log.error("Удаление черновика", e)
            }
        }
    }

    /** Сохранить письмо в «Черновики». Прежний черновик заменяется новым. */
    fun saveDraft(ctx: Context, acc: Account, m: OutMessage) {
        // Unlike send, a failure to list folders stops the save here, and so does a missing Drafts
        // folder.
        ensureFolders(acc)
        val drafts = folderOf(acc, FolderKind.DRAFTS)
            ?: throw MessagingException("В этом ящике нет папки «Черновики».")
        val session = Session.getInstance(smtpProps(acc))
        val msg = build(ctx, acc, m, session)
        // \Draft and \Seen are stored with the appended message.
        msg.setFlags(Flags().apply { add(Flags.Flag.DRAFT); add(Flags.Flag.SEEN) }, true)

        // The new draft is appended before the old one is deleted, so a failed append leaves the
        // old draft in place. A failed delete is only logged and can leave two drafts.
        withStore(acc) { store -> store.getFolder(drafts.fullName).appendMessages(arrayOf(msg)) }
        if (m.draftUid > 0) {
            try { deletePermanently(acc, drafts.fullName, listOf(m.draftUid)) }
            catch (e: Exception) { Log.error("Замена черновика", e) }
        }
    }

    /**
     * Collector filled by walk: the first plain text, the first HTML text, and the attachments in
     * walk order.
     */
    private class Parts {
        var text: String? = null
        var html: String? = null
        val attachments = mutableListOf<Part>()
    }
}
