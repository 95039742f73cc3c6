/*
 * Lets the user search one folder of an account for messages and open a result. The account and
 * starting folder come from the intent extras, and the folder list comes from the mail cache. The
 * search button sends the query and the chosen folder to MailClient.search. In the callback, the
 * found messages are added to that folder's cache, the rows are rebuilt and the results are
 * announced. Tapping a row opens MessageActivity with the folder that was searched and all result
 * uids in the order they are shown.
 */
package com.ab42.mail.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Colors
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.Format
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageInfo
import com.ab42.mail.mail.MailClient

/** Поиск писем в выбранной папке. */
class SearchActivity : BaseActivity() {

    companion object {
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_FOLDER = "folder"
    }

    private var results: List<MessageInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no matching account the screen closes at once, because nothing below can work
        // without it.
        val acc = AccountStore.find(intent.getStringExtra(EXTRA_ACCOUNT)) ?: return finish()
        // An empty cache still gives one folder to choose, so folders[folderIndex] below always
        // has an element.
        val folders = MailCache.folders(acc.id).ifEmpty { listOf(FolderInfo("INBOX", "Входящие")) }
        // A missing or unknown folder extra gives -1, which is raised to 0, so the first folder is
        // selected.
        var folderIndex = folders.indexOfFirst { it.fullName == intent.getStringExtra(EXTRA_FOLDER) }
            .coerceAtLeast(0)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        topBar(root, "Поиск писем", button("Назад") { finish() }, null)

        val box = vertical()
        val query = field(box, "Что искать", "", hint = "отправитель или тема")
        spinner(box, "Где искать", folders.map { it.title }, folderIndex) { folderIndex = it }
        val lv = list()
        val adapter = RowAdapter(this, emptyList())
        lv.adapter = adapter

        // Папка, в которой найдены текущие результаты
        var resultFolder = folders[folderIndex]

        val search = button("Найти") {
            val q = query.text.toString().trim()
            if (q.isEmpty()) return@button toast("Введите, что искать")
            say("Поиск")
            // The folder is read when the button is tapped, so changing the spinner while a search
            // runs does not change which folder the results belong to.
            val f = folders[folderIndex]
            bg({ MailClient.search(acc, f.fullName, q) }) { list ->
                results = list
                resultFolder = f
                // Only messages whose uid is not yet cached are added. For example, cached uids
                // {1, 2} and found {2, 3} add only 3.
                MessageOps.updateCache(acc, f.fullName) { cached ->
                    val known = cached.map { it.uid }.toHashSet()
                    cached.addAll(list.filter { it.uid !in known })
                }
                // Rows are built from the same list, in the same order, as results, so a row's
                // position is its index in results.
                adapter.update(list.map {
                    val text = (if (!it.seen) "Непрочитано, " else "") + "${it.sender}, " +
                        "${it.subjectText}, ${Format.date(it.date)}"
                    Row(text, color = if (it.seen) Colors.text else Colors.unread)
                })
                say(if (list.isEmpty()) "Ничего не найдено" else "Найдено писем: ${list.size}")
            }
        }
        box.addView(search, fullWidth())
        root.addView(box)

        lv.setOnItemClickListener { _, _, position, _ ->
            val m = results.getOrNull(position) ?: return@setOnItemClickListener
            startActivity(Intent(this, MessageActivity::class.java)
                .putExtra(MessageActivity.EXTRA_ACCOUNT, acc.id)
                .putExtra(MessageActivity.EXTRA_FOLDER, resultFolder.fullName)
                .putExtra(MessageActivity.EXTRA_UID, m.uid)
                .putExtra(MessageActivity.EXTRA_ORDER, results.map { it.uid }.toLongArray()))
        }
        // A height of 0 with weight 1 lets the list fill the space left under the search box.
        root.addView(lv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
}
