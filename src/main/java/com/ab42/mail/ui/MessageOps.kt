/*
 * Carries out the user's actions on messages: changing flags, deleting, moving, marking as spam,
 * adding senders to the address book, and opening the compose screen to reply or forward. Each
 * server action follows the same pattern. The MailClient call runs as the first lambda of a.bg.
 * The second lambda receives its result and then edits MailCache, plays a sound, announces the
 * outcome with a.say and calls done. Every cache edit goes through updateCache, which loads the
 * folder's list, changes it and saves it back as a whole.
 */
package com.ab42.mail.ui

import android.content.Intent
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageContent
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient
import javax.mail.Flags

// Общие операции с письмами.
object MessageOps {

    /**
     * Works on a mutable copy of the cached list. The changes are stored only because the whole
     * list is written back with saveMessages after change returns.
     */
    fun updateCache(acc: Account, folder: String,
                    change: (MutableList<MessageInfo>) -> Unit) {
        val list = MailCache.messages(acc.id, folder).toMutableList()
        change(list)
        MailCache.saveMessages(acc.id, folder, list)
    }

    /**
     * Drops the matching entries from the folder's list. It also deletes stored content for every
     * uid given, including uids that were not in the list.
     */
    fun removeFromCache(acc: Account, folder: String, uids: Collection<Long>) {
        updateCache(acc, folder) { it.removeAll { m -> m.uid in uids } }
        uids.forEach { MailCache.deleteContent(acc.id, folder, it) }
    }

    /**
     * Only SEEN and FLAGGED change local fields. Any other flag is still sent to the server, and
     * it gets the wording for setting or removing a mark.
     */
    fun setFlag(a: BaseActivity, acc: Account, folder: String,
                msgs: List<MessageInfo>, flag: Flags.Flag, on: Boolean,
                done: () -> Unit) {
        val uids = msgs.map { it.uid }
        a.bg({ MailClient.setFlag(acc, folder, uids, flag, on) }) {
            // Updates both the saved cache and the caller's msgs objects, so the stored list and
            // the messages the caller already holds show the same state.
            updateCache(acc, folder) {
                it.filter { m -> m.uid in uids }.forEach { m ->
                    if (flag == Flags.Flag.SEEN) m.seen = on
                    if (flag == Flags.Flag.FLAGGED) m.flagged = on
                }
            }
            msgs.forEach { m ->
                if (flag == Flags.Flag.SEEN) m.seen = on
                if (flag == Flags.Flag.FLAGGED) m.flagged = on
            }
            a.say(when {
                flag == Flags.Flag.SEEN && on -> "Отмечено прочитанным"
                flag == Flags.Flag.SEEN -> "Отмечено непрочитанным"
                on -> "Письмо помечено"
                else -> "Пометка снята"
            })
            done()
        }
    }

    fun delete(a: BaseActivity, acc: Account, folder: FolderInfo,
               msgs: List<MessageInfo>, done: () -> Unit) {
        // При включённой защите помеченные письма не удаляются.
        var toDelete = msgs
        // If every message is flagged, nothing is deleted. An empty msgs also takes this branch,
        // because 0 equals 0.
        if (Prefs.protectFlagged) {
            val flagged = msgs.filter { m -> m.flagged }
            if (flagged.size == msgs.size) {
                Sounds.play(SoundEvent.ERROR)
                a.info("Удаление",
                    "Для удаления снимите метку с сообщения")
                return
            }
            // With a mix, only the unflagged ones go on. For example, 3 selected with 1 flagged
            // deletes 2.
            if (flagged.isNotEmpty()) {
                toDelete = msgs.filter { m -> !m.flagged }
                a.toast("Помеченные письма не будут удалены")
            }
        }
        // Из корзины или без папки «Корзина» удаление безвозвратное.
        val permanent = folder.kind == FolderKind.TRASH
            || MailClient.folderOf(acc, FolderKind.TRASH) == null
        // A single message is named by its subject. Otherwise the count is formatted, based on the
        // list after flagged messages were removed.
        val what = if (toDelete.size == 1)
            "письмо «${toDelete[0].subjectText}»" else Format.letters(toDelete.size)
        val run = {
            val uids = toDelete.map { it.uid }
            a.bg({ MailClient.delete(acc, folder, uids) }) {
                removeFromCache(acc, folder.fullName, uids)
                Sounds.play(SoundEvent.DELETE)
                a.say(if (permanent) "Удалено" else "Перемещено в корзину")
                done()
            }
        }
        // Permanent deletion always asks first. Otherwise it asks when the confirmDelete setting
        // is on or more than one message is deleted. One message with the setting off is deleted
        // at once.
        if (permanent)
            a.confirm("Удалить $what безвозвратно?", "Удалить", done = run)
        else if (Prefs.confirmDelete || toDelete.size > 1)
            a.confirm("Удалить $what?", "Удалить", done = run)
        else run()
    }

    fun move(a: BaseActivity, acc: Account, folder: FolderInfo,
             msgs: List<MessageInfo>, done: () -> Unit) {
        // Offers every cached folder except the current one, compared by fullName.
        val targets = MailCache.folders(acc.id)
            .filter { it.fullName != folder.fullName }
        if (targets.isEmpty()) {
            a.toast("Нет других папок"); return
        }
        val names = targets.map { it.title }
        a.choose("Переместить в папку", names, -1) { p ->
            val target = targets[p]
            // Without sender memory, only the selected messages move and no sender rule is stored.
            if (!Prefs.rememberSenderFolder) {
                moveTo(a, acc, folder, msgs, target, SoundEvent.MOVE,
                    "Перемещено в папку ${target.title}", done)
                return@choose
            }
            // Письма тех же отправителей ищем по всей папке на сервере.
            val senders = msgs.map { it.fromAddress.trim() }
                .filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
            a.say("Поиск писем отправителя")
            // Adds the server-side matches from the same senders to the selected uids and removes
            // duplicates. For example, 2 selected plus 5 found that include those 2 gives 5 uids.
            // The list is returned so the callback clears all of them from the cache.
            a.bg({
                val toMove = (msgs.map { it.uid } +
                    (if (senders.isEmpty()) emptyList()
                    else MailClient.findFrom(acc, folder.fullName, senders)))
                    .distinct()
                MailClient.move(acc, folder.fullName, toMove, target.fullName)
                toMove
            }) { uids ->
                removeFromCache(acc, folder.fullName, uids)
                // Moving to the inbox forgets each sender's folder. Any other target is remembered
                // per sender with its fullName and title.
                val toInbox = target.kind == FolderKind.INBOX
                senders.forEach { s ->
                    if (toInbox) SenderFolders.forget(acc.id, s)
                    else SenderFolders.remember(acc.id, s, target.fullName, target.title)
                }
                Sounds.play(SoundEvent.MOVE)
                val fromWho = if (senders.size == 1) "от ${senders[0]}"
                    else "от этих отправителей"
                // The count comes from uids, so it includes messages found on the server, not just
                // the selected ones.
                val movedMsg = if (uids.size == 1) "Перемещено одно письмо"
                    else "Перемещено писем: ${uids.size}"
                a.say(if (toInbox) "$movedMsg во входящие. Письма $fromWho больше " +
                        "не будут перемещаться автоматически"
                    else "$movedMsg в папку ${target.title}. Новые письма $fromWho " +
                        "будут перемещаться в эту папку")
                done()
            }
        }
    }

    fun spam(a: BaseActivity, acc: Account, folder: FolderInfo,
             msgs: List<MessageInfo>, done: () -> Unit) {
        // From the junk folder, messages go to the inbox found in the cached folders. If none is
        // cached, it returns without a message and without calling done.
        if (folder.kind == FolderKind.JUNK) {
            // Из спама письма возвращаются во входящие.
            val inbox = MailCache.folders(acc.id).firstOrNull { it.kind == FolderKind.INBOX } ?: return
            moveTo(a, acc, folder, msgs, inbox, SoundEvent.MOVE, "Перемещено во входящие", done)
            return
        }
        val junk = MailClient.folderOf(acc, FolderKind.JUNK)
        if (junk == null) {
            a.showError("В этом ящике нет папки «Спам».")
            return
        }
        moveTo(a, acc, folder, msgs, junk, SoundEvent.SPAM, "Перемещено в спам", done)
    }

    /**
     * Moves exactly the given messages, with no sender lookup, and then announces the caller's
     * text.
     */
    private fun moveTo(a: BaseActivity, acc: Account, folder: FolderInfo,
             msgs: List<MessageInfo>, target: FolderInfo, sound: SoundEvent,
             text: String, done: () -> Unit) {
        val uids = msgs.map { it.uid }
        a.bg({ MailClient.move(acc, folder.fullName, uids, target.fullName) }) {
            removeFromCache(acc, folder.fullName, uids)
            Sounds.play(sound)
            a.say(text)
            done()
        }
    }

    // Предлагает добавить в адресную книгу отправителя, адреса из Reply-To
    // и адреса, найденные в тексте письма; свои адреса не предлагаются.
    fun addToBook(a: BaseActivity, m: MessageInfo,
                  content: MessageContent?) {
        // Lowercased addresses of all accounts, used to skip the user's own addresses whatever
        // their case.
        val own = AccountStore.accounts.map { it.email.lowercase() }.toSet()
        // An insertion-ordered map, so choices appear as sender, then Reply-To, then addresses
        // from the text.
        val candidates = linkedMapOf<String, Pair<String, String>>()   // email -> (name, why)
        fun add(name: String, email: String, why: String) {
            val e = email.trim().trim('<', '>', '.', ',')
            if (!e.contains('@') || e.lowercase() in own) return
            if (candidates.keys.none { it.equals(e, true) })
                candidates[e] = name to why
        }
        add(m.fromName, m.fromAddress, "отправитель")
        content?.let { c ->
            // Адреса из Reply-To.
            AddressBook.parse(c.replyTo).forEach { (n, e) -> add(n, e, "адрес для ответа") }
            // Не больше десяти адресов из текста письма.
            Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
                .findAll(c.text).take(10)
                .forEach { add("", it.value, "найден в тексте письма") }
        }
        if (candidates.isEmpty()) { a.toast("В письме нет адреса"); return }
        val keys = candidates.keys.toList()
        // A label is "name, email — reason", or the email alone when there is no name. A note is
        // added if the book already has it.
        val labels = keys.map { e ->
            val (n, why) = candidates[e]!!
            val who = if (n.isBlank()) e else "$n, $e"
            "$who — $why" + if (AddressBook.contains(e)) ", уже в адресной книге" else ""
        }
        a.choose("Добавить в адресную книгу", labels, -1) { p ->
            val email = keys[p]
            val (name, _) = candidates[email]!!
            // Suggests the candidate's name, but the entry is saved with whatever name the user
            // enters.
            a.input("Добавить в адресную книгу", "Имя", name) { given ->
                AddressBook.add(given, email)
                a.say("Добавлено в адресную книгу: $email")
            }
        }
    }

    fun removeFromBook(a: BaseActivity, m: MessageInfo) {
        // Announces only when remove reports that an entry was removed.
        if (AddressBook.remove(m.fromAddress))
            a.say("Отправитель удалён из адресной книги")
    }

    fun reply(a: BaseActivity, acc: Account, folder: String,
              m: MessageInfo, all: Boolean, quote: Int = 0) {
        a.startActivity(Intent(a, ComposeActivity::class.java).apply {
            putExtra("account", acc.id)
            // Mode 1 is reply to the sender and mode 2 is reply to all. quote is passed on
            // unchanged, with a default of 0.
            putExtra("mode", if (all) 2 else 1)
            putExtra("folder", folder)
            putExtra("uid", m.uid)
            putExtra("quote", quote)
        })
    }

    fun forward(a: BaseActivity, acc: Account, folder: String, m: MessageInfo) {
        a.startActivity(Intent(a, ComposeActivity::class.java).apply {
            putExtra("account", acc.id)
            // Mode 3 forwards. No quote extra is sent.
            putExtra("mode", 3)
            putExtra("folder", folder)
            putExtra("uid", m.uid)
        })
    }
}
