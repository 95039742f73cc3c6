package com.ab42.mail.work

import android.content.Context
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssReader
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.mail.MailClient

/**
 * Проверка почты и RSS-лент.
 */
object MailSync {

    /** Результат полной проверки: новые письма, ошибки и новые записи лент. */
    class Result(
        val newByAccount: Map<Account, List<MessageInfo>>,
        val errors: List<String>,
        val rss: Map<RssFeed, Int> = emptyMap(),
    ) {
        val total: Int get() = newByAccount.values.sumOf { it.size }
        val rssTotal: Int get() = rss.values.sum()
    }

    /** Замки по id ящика. */
    private val locks = HashMap<String, Any>()
    private fun lockFor(id: String) = synchronized(locks) { locks.getOrPut(id) { Any() } }

    /** Проверить один ящик. Возвращает непрочитанные сообщения, появившиеся с прошлого запуска. */
    fun checkAccount(acc: Account): List<MessageInfo> {
        if (inboxSyncDisabled(acc)) return emptyList()
        synchronized(lockFor(acc.id)) {
            // берём последний известный UID и запрашиваем письма новее него
            val last = MailCache.lastUid(acc.id)
            val (delta, maxUid) = MailClient.newInInbox(acc, last)
            MailCache.setLastUid(acc.id, maxUid)
            // первое наполнение кеша — уведомлять не о чем
            if (last < 0) return emptyList()
            // письма отправителей по правилам раскладываем по папкам сразу
            applySenderFolders(acc, delta)
            return delta.filter { !it.seen }
        }
    }

    /** Письма, попавшие по правилу в чужую папку, убираем из INBOX. */
    private fun applySenderFolders(acc: Account, delta: List<MessageInfo>) {
        if (SenderFolders.all.isEmpty() || delta.isEmpty()) return
        val byFolder = delta.mapNotNull { m ->
            SenderFolders.find(acc.id, m.fromAddress)?.let { it.folder to m }
        }.groupBy({ it.first }, { it.second })
        for ((folder, msgs) in byFolder) {
            if (folder.equals("INBOX", true)) continue
            try {
                MailClient.move(acc, "INBOX", msgs.map { it.uid }, folder)
            } catch (e: Exception) {
                Log.error("Перемещение в папку отправителя", e)
            }
        }
    }

    /** Проверить все включённые ящики и при необходимости показать уведомление. */
    @Synchronized
    fun checkAll(
        ctx: Context,
        notify: Boolean,
        withRss: Boolean = Prefs.rssWithMail,
    ): Result {
        val fresh = LinkedHashMap<Account, List<MessageInfo>>()
        val errors = ArrayList<String>()
        for (acc in AccountStore.accounts.toList()) {
            if (!acc.enabled) continue
            try {
                val msgs = checkAccount(acc)
                if (msgs.isNotEmpty()) fresh[acc] = msgs
            } catch (e: Exception) {
                Log.error("Проверка ящика ${acc.email}", e)
                errors.add("${acc.title}: ${MailClient.friendly(e)}")
            }
        }
        val rss = if (withRss) updateFeeds(RssStore.feeds.toList())
            .filterKeys { it.notify }
        else emptyMap()
        if (notify && fresh.isNotEmpty()) Notifier.newMail(ctx, fresh)
        if (notify && rss.isNotEmpty()) Notifier.newRss(ctx, rss)
        return Result(fresh, errors, rss)
    }

    /** Обновить ленты и вернуть число новых по каждой. */
    fun updateFeeds(feeds: List<RssFeed>): Map<RssFeed, Int> {
        val out = LinkedHashMap<RssFeed, Int>()
        for (f in feeds) {
            val n = RssReader.update(f)
            if (n > 0) out[f] = n
        }
        if (feeds.isNotEmpty()) RssStore.save()
        return out
    }

    /**
     * Отключена ли для ящика синхронизация папки входящих.
     */
    fun inboxSyncDisabled(acc: Account): Boolean {
        val inbox = MailCache.folders(acc.id)
            .firstOrNull { it.kind == FolderKind.INBOX }
            ?.fullName ?: "INBOX"
        return acc.syncDisabled(inbox)
    }
}
