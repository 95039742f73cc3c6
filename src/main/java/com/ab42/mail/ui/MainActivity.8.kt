/*
 * Drives selection and bulk actions on a smart folder, which is a list of SmartRef entries drawn
 * from several accounts and folders. Selection is held as a set of ref keys, and the action menu
 * maps those keys back onto smartItems, so it acts only on refs still in the current list. Each
 * bulk action splits its refs into account-plus-folder groups and calls MailClient once per group.
 * It then updates the local cache through MessageOps, ends selection and reloads the smart list.
 */
package com.ab42.mail.ui

import android.content.Intent
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.FolderKind
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartRef
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.mail.MailClient
import javax.mail.Flags

class MainActivity : BaseActivity() {

    private var selectMode = false
    private var smartItems: List<SmartRef> = emptyList()
    /**
     * Cleared only by smartChanged, just before the list is reloaded.
     */
    private val smartSticky = HashSet<String>()
    /**
     * A LinkedHashSet keeps keys in the order they were selected and ignores duplicates, so adding
     * an already selected key leaves the count unchanged.
     */
    private val smartSelected = LinkedHashSet<String>()
    private var folders: List<FolderInfo> = emptyList()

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
            ).putExtra("account", r.acc.id).putExtra("folder", r.folder.fullName)
                .putExtra("uid", r.m.uid)
                .putExtra("smart", smartItems.map { it.key }.toTypedArray())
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
            groups(refs).forEach { g ->
                val acc = g.first().acc
                val f = g.first().folder
                // A group already in junk goes back to the cached inbox; otherwise it goes to the
                // account's junk folder. A group with no destination is skipped.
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
            }
        }, {
            Sounds.play(SoundEvent.SPAM); say("Перемещено в спам")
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

}
