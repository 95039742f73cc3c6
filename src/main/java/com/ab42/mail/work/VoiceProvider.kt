/*
 * Answers voice commands from the one allowed package through ContentProvider.call; no other entry
 * point carries data. After the caller check and App.awaitReady, the method name picks a helper.
 * Each helper resolves a mailbox with account, works through MailClient, keeps the MessageOps
 * cache in step, and logs a line. Every reply is a Bundle with "ok" plus either result keys or an
 * "error" text. Exceptions never leave call: they become fail bundles.
 */
package com.ab42.mail.work

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.ab42.mail.App
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.mail.MailClient
import com.ab42.mail.mail.OutMessage
import com.ab42.mail.ui.MessageOps
import javax.mail.Flags
import org.json.JSONArray
import org.json.JSONObject

/**
 * Поставщик для голосовых команд Системы ab42. Команды приходят через call()
 * и принимаются только от пакета Системы, остальным — отказ.
 *
 * На входе и выходе — только числа и строки в Bundle (списки — строкой JSON).
 */
class VoiceProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * The caller check comes before App.awaitReady, so a rejected caller gets its fail bundle
     * without waiting. For "inbox" the count defaults to 5 and is clamped: 0 becomes 1, 200
     * becomes 50.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val caller = callingPackage
        if (caller != SYSTEM_PACKAGE) {
            Log.write("Голосовой запрос отклонён: вызывает «$caller»")
            return fail("Запрос не от Системы ab42")
        }
        App.awaitReady()
        return try {
            // Null extras become an empty Bundle, so the getInt and getLong defaults apply; a
            // missing "uid" reads as 0.
            val args = extras ?: Bundle()
            when (method) {
                "accounts" -> accounts()
                "inbox" -> inbox(account(args), args.getInt("count", 5).coerceIn(1, 50))
                "message" -> message(account(args), args.getLong("uid"))
                "delete" -> delete(account(args), args.getLong("uid"))
                "contacts" -> contacts()
                "send" -> send(account(args), args, draft = false)
                "draft" -> send(account(args), args, draft = true)
                else -> fail("Неизвестный запрос")
            }
        } catch (e: NoAccount) {
            // NoAccount is caught before the general Exception, so its ready-made text reaches the
            // caller unchanged. Other errors are passed through MailClient.friendly.
            Log.write("Система ab42, $method: ${e.message}")
            fail(e.message ?: "Ящик не найден")
        } catch (e: Exception) {
            Log.error("Система ab42, $method", e)
            fail(MailClient.friendly(e))
        }
    }

    private fun ok(): Bundle = Bundle().apply { putBoolean("ok", true) }

    private fun fail(error: String): Bundle =
        Bundle().apply {
            putBoolean("ok", false)
            putString("error", error)
        }

    /** Запрошенного ящика нет; сообщение уходит Системе как текст ошибки. */
    private class NoAccount(message: String) : Exception(message)

    /**
     * Returns the zero-based mailbox index together with the account. A missing "box" reads as -1
     * and selects the current account, or the first one when there is none. An out-of-range index
     * throws NoAccount, and its message counts from one: with 3 mailboxes and box 5, it reports 3
     * mailboxes and no mailbox number 6.
     */
    private fun account(args: Bundle): Pair<Int, Account> {
        val all = AccountStore.accounts
        if (all.isEmpty()) {
            throw NoAccount(
                "В Почте ab42 нет почтовых ящиков. Добавьте ящик в приложении Почта ab42."
            )
        }
        val box = args.getInt("box", -1)
        if (box < 0) {
            val acc = AccountStore.current ?: all.first()
            return all.indexOf(acc) to acc
        }
        val acc = all.getOrNull(box) ?: throw NoAccount(
            "В Почте ab42 ${all.size} ${plural(all.size, "ящик", "ящика", "ящиков")}. " +
                "Ящика номер ${box + 1} нет."
        )
        return box to acc
    }

    /** Форма слова после числа: «ящик», «ящика», «ящиков» — как в русской речи. */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        // Uses the last two digits for 11–14, then the last digit. 1 and 21 give one, 22 gives
        // few, 12, 112 and 5 give many, and 0 gives many.
        val tens = n % 100
        return when {
            tens in 11..14 -> many
            n % 10 == 1 -> one
            n % 10 in 2..4 -> few
            else -> many
        }
    }

    /** Имя ящика, а если оно пустое — его адрес. */
    private fun boxName(acc: Account): String = acc.boxName.ifBlank { acc.email }

    /**
     * Takes the first cached folder of kind INBOX. Without one it falls back to a folder whose
     * full name is "INBOX", so later calls always have a folder name.
     */
    private fun inboxFolder(acc: Account): FolderInfo =
        MailCache.folders(acc.id).firstOrNull { it.kind == FolderKind.INBOX }
            ?: FolderInfo("INBOX", "Входящие", FolderKind.INBOX)

    /** Ящики по порядку: названия, адреса и номер ящика по умолчанию. */
    private fun accounts(): Bundle {
        val all = AccountStore.accounts
        val current = AccountStore.current
        Log.write("Система ab42: список ящиков (${all.size})")
        return ok().apply {
            putStringArrayList("titles", ArrayList(all.map { boxName(it) }))
            putStringArrayList("emails", ArrayList(all.map { it.email }))
            // The default is the current account's index. It is raised to 0 when indexOf returns
            // -1, and it is 0 when there is no current account.
            putInt("default", current?.let { all.indexOf(it).coerceAtLeast(0) } ?: 0)
        }
    }

    /** Последние входящие — короткой сводкой для голоса. */
    private fun inbox(target: Pair<Int, Account>, count: Int): Bundle {
        val (box, acc) = target
        val folder = inboxFolder(acc)
        // The page's total and unread describe the whole folder, while page.messages holds at most
        // count items. The log and the result report both figures.
        val page = MailClient.messages(acc, folder.fullName, count)
        val items = JSONArray()
        for (m in page.messages) {
            items.put(
                JSONObject()
                    .put("uid", m.uid)
                    .put("from", m.fromName)
                    .put("fromAddress", m.fromAddress)
                    .put("subject", m.subject)
                    .put("date", m.date)
                    .put("seen", m.seen)
                    .put("att", m.hasAttachments)
            )
        }
        Log.write(
            "Система ab42: входящие ящика ${box + 1} (${acc.email}) — писем ${page.total}, " +
                "непрочитанных ${page.unread}, передано ${page.messages.size}"
        )
        return ok().apply {
            putInt("box", box)
            putString("boxTitle", boxName(acc))
            putInt("total", page.total)
            putInt("unread", page.unread)
            putString("items", items.toString())
        }
    }

    /** Письмо из входящих целиком; отмечается прочитанным, если так велит настройка. */
    private fun message(target: Pair<Int, Account>, uid: Long): Bundle {
        val (box, acc) = target
        val folder = inboxFolder(acc)
        // The same markReadOnOpen setting goes to the server read and to the cache update below,
        // so the cached list shows the message as seen once the server has marked it.
        val c = MailClient.content(acc, folder.fullName, uid, Prefs.markReadOnOpen)
        if (Prefs.markReadOnOpen) {
            MessageOps.updateCache(acc, folder.fullName) { l -> l.find { it.uid == uid }?.seen = true }
        }
        val json = JSONObject()
            .put("uid", c.uid)
            .put("from", c.from)
            .put("fromAddress", c.fromAddress)
            .put("replyTo", c.replyTo)
            .put("subject", c.subject)
            .put("date", c.date)
            .put("text", c.text.trim())
            .put("messageId", c.messageId)
            .put("references", c.references)
        val names = JSONArray()
        // Only attachment names are passed on, not their contents.
        for (att in c.attachments) names.put(att.name)
        json.put("attachments", names)
        Log.write("Система ab42: письмо $uid ящика ${box + 1} прочитано")
        return ok().apply { putString("message", json.toString()) }
    }

    /** Удалить письмо — в корзину, если она есть, иначе насовсем. */
    private fun delete(target: Pair<Int, Account>, uid: Long): Bundle {
        val (box, acc) = target
        try {
            // A failure to refresh the folder list is logged and does not stop the deletion.
            // inboxFolder and the trash lookup then work from whatever is already known.
            MailClient.ensureFolders(acc)
        } catch (e: Exception) {
            Log.error("Список папок", e)
        }
        val folder = inboxFolder(acc)
        // Whether a trash folder exists is checked before deleting. The caller receives the answer
        // as "permanent".
        val permanently = MailClient.folderOf(acc, FolderKind.TRASH) == null
        MailClient.delete(acc, folder, listOf(uid))
        // The cache is updated only after the server delete returns. If that delete throws, the
        // cache stays as it was and call returns a fail bundle.
        MessageOps.removeFromCache(acc, folder.fullName, listOf(uid))
        Log.write(
            "Система ab42: письмо $uid ящика ${box + 1} " +
                if (permanently) "удалено" else "перемещено в корзину"
        )
        return ok().apply { putBoolean("permanent", permanently) }
    }

    /** Адресная книга — имена и адреса. */
    private fun contacts(): Bundle {
        val list = JSONArray()
        for (c in AddressBook.contacts) {
            list.put(JSONObject().put("name", c.name).put("email", c.email))
        }
        Log.write("Система ab42: адресная книга (${AddressBook.contacts.size})")
        return ok().apply { putString("contacts", list.toString()) }
    }

    /** Письмо приходит готовым — Почта только отправляет (send) или
     *  сохраняет черновик (draft). */
    private fun send(target: Pair<Int, Account>, args: Bundle, draft: Boolean): Bundle {
        val (box, acc) = target
        // Without a context the message is neither sent nor saved.
        val ctx = context ?: return fail("Нет доступа к приложению")
        // A non-blank signature follows a "-- " separator line. A blank signature adds nothing.
        val signature = acc.signature.let {
            if (it.isBlank()) "" else "\n\n-- \n$it"
        }
        // Подпись ящика, если она задана, добавляется в конец текста.
        val m = OutMessage(
            to = args.getString("to") ?: "",
            subject = args.getString("subject") ?: "",
            text = (args.getString("text") ?: "") + signature,
            inReplyTo = args.getString("inReplyTo") ?: "",
            references = args.getString("references") ?: "",
        )
        // Each string in "uris" is parsed as an attachment Uri. A missing list means no
        // attachments.
        args.getStringArrayList("uris")?.forEach { m.attachments.add(Uri.parse(it)) }
        // Черновику адрес получателя не обязателен.
        if (!draft && m.to.isBlank()) return fail("Не указан адрес получателя")
        // Drafts skip the recipient check above and go to saveDraft; everything else goes to send.
        if (draft) MailClient.saveDraft(ctx, acc, m) else MailClient.send(ctx, acc, m)
        if (!draft) {
            // Recipients are added to the address book only for sent mail, and only when
            // collectAddresses is on.
            if (Prefs.collectAddresses) AddressBook.addFromList(m.to)
            // Письмо, на которое ответили, помечается отвеченным.
            val replyUid = args.getLong("replyUid", 0)
            // The reply mark needs both a non-blank inReplyTo and a positive "replyUid"; the
            // default 0 skips it. The flag is set in the inbox folder, and the cache mirrors it.
            if (m.inReplyTo.isNotBlank() && replyUid > 0) {
                try {
                    val folder = inboxFolder(acc).fullName
                    MailClient.setFlag(
                        acc, folder, listOf(replyUid), Flags.Flag.ANSWERED, true
                    )
                    MessageOps.updateCache(acc, folder) { l ->
                        l.find { it.uid == replyUid }?.answered = true
                    }
                } catch (_: Exception) {
                    // Пометка «отвечено» не удалась — не повод считать ошибкой
                    // письмо, которое уже ушло.
                }
            }
        }
        // The attachment count in the log is the number of entries parsed from "uris".
        Log.write(
            "Система ab42: письмо из ящика ${box + 1} ${if (draft) "сохранено в черновики" else "отправлено"}, " +
                "вложений ${m.attachments.size}"
        )
        return ok()
    }

    /**
     * Queries return no cursor, so this provider exposes no rows.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        args: Array<out String>?, sort: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Deletion through the standard API changes nothing and reports 0 rows; only call can delete
     * mail.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    /**
     * The caller check in call compares callingPackage with SYSTEM_PACKAGE.
     */
    companion object {
        /** Пакет Системы ab42 — единственный, чьи вызовы принимаются. */
        private const val SYSTEM_PACKAGE = "com.ab42.system"
    }
}
