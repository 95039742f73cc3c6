/*
 * Shows RSS feeds in one of four modes chosen by intent extras: the top-level list of feeds and
 * folders, one folder's feeds, one feed's items, or the RSS trash. onCreate reads the extras once
 * and builds the title and bottom buttons for that mode. render rebuilds both the visible rows and
 * the parallel entries list, so a row position maps back to the object it shows. A click or
 * long-click looks up that object and either opens another instance of this activity with a
 * different extra, opens an item screen, or offers actions. Every action that changes data mutates
 * objects held by RssStore, calls RssStore.save and then render.
 */
package com.ab42.mail.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ListView
import com.ab42.mail.core.Colors
import com.ab42.mail.core.Format
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssItem
import com.ab42.mail.core.RssReader
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.work.MailSync

class RssActivity : BaseActivity() {
    private lateinit var adapter: RowAdapter
    private lateinit var listView: ListView
    /**
     * Assigned only in onCreate. When non-null, the screen lists this feed's items, and the item
     * branches of click and longClick rely on that with !!.
     */
    private var feed: RssFeed? = null
    private var group: String? = null
    /**
     * trash wins over feed and group in every mode choice in this class, so a trash intent ignores
     * the other extras.
     */
    private var trash = false
    /**
     * Parallel to the adapter rows: index p holds what row p shows. That is an RssFeed, an
     * RssGroup, an RssItem, a (feed, item) Pair for trash rows, or the "trash" marker string.
     */
    private var entries: List<Any> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra may be absent. The looked-up feed, together with trash and group, decides the
        // mode.
        feed = RssStore.find(intent.getStringExtra(EXTRA_FEED))
        trash = intent.getBooleanExtra(EXTRA_TRASH, false)
        group = intent.getStringExtra(EXTRA_GROUP)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The settings button appears only on the top-level list, where no extra selected another
        // mode.
        val more = if (feed == null && !trash && group == null) button("Дополнительно", hint = "Дополнительно: настройки RSS-лент") {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_PAGE, "rss"))
        } else null
        // The title follows the same precedence as render: trash, then feed, then group.
        topBar(root, when {
            trash -> "Корзина RSS-лент"
            feed != null -> feed!!.name
            group != null -> "Папка " + group
            else -> "RSS-ленты"
        }, button("Назад") { finish() }, more)
        listView = list()
        adapter = RowAdapter(this, emptyList())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, p, _ -> click(p) }
        listView.setOnItemLongClickListener { _, _, p, _ -> longClick(p); true }
        // A height of 0 with weight 1 lets the list take whatever space the top bar and button
        // grid leave.
        root.addView(listView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val buttons = when {
            trash -> listOf(button("Очистить корзину", primary = true) { emptyTrash() })
            feed != null -> listOf(
                button("Обновить ленту", primary = true) { update(listOf(feed!!)) },
                button("Все прочитаны", hint = "Отметить все записи прочитанными", primary = true) { markAll(feed!!) })
            group != null -> listOf(
                button("Обновить папку", hint = "Обновить ленты папки", primary = true) { update(RssStore.feedsIn(group!!)) },
                button("Все прочитаны", hint = "Отметить прочитанными все записи лент папки", primary = true) { markGroup(group!!) })
            else -> listOf(
                button("Добавить ленту", primary = true) { addFeed() },
                button("Обновить все", hint = "Обновить все ленты", primary = true) { update(RssStore.feeds.toList()) })
        }
        root.addView(buttonGrid(buttons))
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume picks up changes made while another screen was on top.
        render()
    }

    /**
     * Joins the parts with commas. For example, a feed "News" with 3 unread of 10 items and
     * notifications off gives "News, новых 3, записей 10, без уведомлений".
     */
    private fun feedText(f: RssFeed): String {
        val parts = mutableListOf(f.name)
        if (f.unread > 0) parts.add("новых " + f.unread)
        parts.add(if (f.items.isEmpty()) "пусто" else "записей " + f.items.size)
        if (!f.notify) parts.add("без уведомлений")
        if (f.error.isNotEmpty()) parts.add("ошибка: " + f.error)
        return parts.joinToString(", ")
    }

    /**
     * Sums unread counts over the folder's feeds and drops the unread part when the sum is 0. For
     * example, feeds with 2 and 1 unread give "Папка g, лент 2, новых 3".
     */
    private fun groupText(g: String): String {
        val feeds = RssStore.feedsIn(g)
        val unread = feeds.sumOf { it.unread }
        return "Папка " + g + ", лент " + feeds.size + if (unread > 0) ", новых " + unread else ""
    }

    /**
     * source is passed only for trash rows, so each trash entry names the feed it came from.
     */
    private fun itemText(i: RssItem, source: RssFeed? = null): String {
        val value = (if (i.read) "" else "Непрочитано, ") + i.title +
                if (i.date > 0) ", " + Format.date(i.date) else ""
        return value + if (source != null) ", лента " + source.name else ""
    }

    private fun render() {
        // The local copy lets the branch below use the feed without !!.
        val current = feed
        val rows = ArrayList<Row>()
        val data = ArrayList<Any>()
        if (trash) {
            // Trash rows are gathered across all feeds. Each entry pairs the item with its feed
            // because restore and permanent delete need both.
            for (source in RssStore.feeds) for (item in source.trash) {
                rows.add(Row(itemText(item, source), color = Colors.text))
                data.add(source to item)
            }
        } else if (current != null) {
            for (item in current.items) {
                rows.add(Row(itemText(item), color = if (item.read) Colors.text else Colors.unread, bold = !item.read))
                data.add(item)
            }
        } else if (group != null) {
            for (f in RssStore.feedsIn(group!!)) {
                rows.add(Row(feedText(f), color = Colors.folder))
                data.add(f)
            }
        } else {
            // Feeds in a folder collapse into one folder row, placed where the first feed of that
            // folder appears. For later feeds of the same folder, add returns false, so they are
            // skipped here and listed only on the folder screen.
            val groups = HashSet<String>()
            for (f in RssStore.feeds) {
                val g = RssStore.groupOf(f)
                if (g.isEmpty()) {
                    rows.add(Row(feedText(f), color = Colors.folder))
                    data.add(f)
                } else if (groups.add(g)) {
                    rows.add(Row(groupText(g), groupText(g) + ". Нажмите, чтобы открыть, удерживайте для действий", bold = true, color = Colors.folder))
                    data.add(RssGroup(g))
                }
            }
            // The trash row always comes last at top level. Its entry is the "trash" string that
            // click and longClick match on.
            rows.add(Row("Корзина RSS-лент, записей " + RssStore.trashCount, bold = true, color = Colors.text))
            data.add("trash")
        }
        // The placeholder row gets no entry in data, so clicks on it find nothing.
        if (rows.isEmpty()) rows.add(Row(if (trash) "Корзина пуста" else "Записей пока нет"))
        entries = data
        adapter.update(rows)
    }

    private fun click(p: Int) {
        // getOrNull makes taps on the placeholder row, which has no entry, do nothing.
        val e = entries.getOrNull(p) ?: return
        when (e) {
            "trash" -> startActivity(Intent(this, RssActivity::class.java).putExtra(EXTRA_TRASH, true))
            is RssFeed -> startActivity(Intent(this, RssActivity::class.java).putExtra(EXTRA_FEED, e.id))
            is RssGroup -> startActivity(Intent(this, RssActivity::class.java).putExtra(EXTRA_GROUP, e.name))
            is RssItem -> openItem(feed!!, e, false)
            is Pair<*, *> -> openItem(e.first as RssFeed, e.second as RssItem, true)
        }
    }

    private fun openItem(f: RssFeed, i: RssItem, inTrash: Boolean) {
        startActivity(Intent(this, RssItemActivity::class.java)
            .putExtra(EXTRA_FEED, f.id).putExtra(RssItemActivity.EXTRA_ITEM, i.id).putExtra(EXTRA_TRASH, inTrash))
    }

    private fun longClick(p: Int) {
        val e = entries.getOrNull(p) ?: return
        when (e) {
            "trash" -> actions("Корзина RSS-лент", listOf("Очистить корзину" to { emptyTrash() }))
            is RssFeed -> feedActions(e)
            is RssGroup -> groupActions(e.name)
            is RssItem -> itemActions(feed!!, e)
            is Pair<*, *> -> trashActions(e.first as RssFeed, e.second as RssItem)
        }
    }

    private fun feedActions(f: RssFeed) {
        actions(f.name, listOf(
            "Обновить ленту" to { update(listOf(f)) },
            "Отметить все записи прочитанными" to { markAll(f) },
            "Очистить ленту" to {
                // Clearing moves every item of the feed to the trash rather than deleting it. The
                // message reports the count that moveToTrash returns.
                if (f.items.isEmpty()) say("Лента уже пуста") else {
                    val count = RssStore.moveToTrash(f, f.items)
                    RssStore.save(); render(); Sounds.play(SoundEvent.DELETE)
                    say("Лента очищена. Записей перемещено в корзину: " + count)
                }
            },
            (if (f.notify) "Отключить уведомления" else "Включить уведомления") to {
                // Toggles the flag, then saves and re-renders so the row adds or drops its
                // no-notifications note.
                f.notify = !f.notify; RssStore.save(); render()
                say(if (f.notify) "Уведомления ленты включены" else "Уведомления ленты отключены")
            },
            "Звук ленты" to { feedSound(f) },
            "Переместить в папку лент" to { chooseGroup(f) },
            "Переименовать ленту" to { input("Переименовать ленту", "Название", f.name) { f.title = it.trim(); f.customTitle = it.isNotBlank(); RssStore.save(); render() } },
            "Удалить ленту" to {
                // Removal happens only after confirmation, followed by the usual save and
                // re-render.
                confirm("Удалить ленту «" + f.name + "»?", "Удалить") {
                    RssStore.feeds.remove(f); RssStore.save(); render(); say("Лента удалена")
                }
            }))
    }

    private fun markGroup(g: String) {
        // Marks every item in every feed of the folder as read, then saves once.
        for (f in RssStore.feedsIn(g)) for (i in f.items) i.read = true
        RssStore.save()
        render()
        say("Все записи папки отмечены прочитанными")
    }

    private fun groupActions(g: String) {
        actions("Папка " + g, listOf(
            "Открыть" to { startActivity(Intent(this, RssActivity::class.java).putExtra(EXTRA_GROUP, g)) },
            "Обновить ленты папки" to { update(RssStore.feedsIn(g)) },
            "Отметить все записи прочитанными" to { markGroup(g) },
            "Переименовать папку" to {
                // Moves every feed of the folder to the new name. A blank name or "-" is ignored,
                // because "-" is the value this class writes for feeds with no folder.
                input("Переименовать папку", "Название", g) {
                    val name = it.trim()
                    if (name.isNotEmpty() && name != "-") {
                        for (f in RssStore.feedsIn(g)) f.group = name
                        RssStore.save()
                        render()
                        say("Папка переименована: " + name)
                    }
                }
            },
            "Расформировать папку" to {
                // Writes "-", the same value the "Без папки" choice in chooseGroup writes, so each
                // feed leaves the folder.
                for (f in RssStore.feedsIn(g)) f.group = "-"
                RssStore.save()
                render()
                say("Папка расформирована, ленты остались в списке")
            }))
    }

    private fun chooseGroup(f: RssFeed) {
        val groups = RssStore.groups()
        // Choices are: no folder at index 0, then one entry per existing folder, then "new folder"
        // last. A middle choice i therefore maps to groups[i - 1].
        val choices = listOf("Без папки") + groups.map { "Папка " + it } + "Новая папка…"
        val current = RssStore.groupOf(f)
        // Preselection: no folder gives 0, otherwise the folder's index plus one. For example, a
        // feed in the second folder preselects 2. A folder missing from groups gives -1 + 1 = 0.
        choose("Папка для ленты " + f.name, choices,
            if (current.isEmpty()) 0 else groups.indexOf(current) + 1) { i ->
            when (i) {
                0 -> { f.group = "-"; RssStore.save(); render(); say("Лента без папки") }
                // Suggests RssStore.site(f) as the new folder name and applies the same blank and
                // "-" check as renaming.
                choices.size - 1 -> input("Новая папка лент", "Название папки", RssStore.site(f)) {
                    val name = it.trim()
                    if (name.isNotEmpty() && name != "-") {
                        f.group = name; RssStore.save(); render(); say("Лента перемещена в папку " + name)
                    }
                }
                else -> {
                    f.group = groups[i - 1]; RssStore.save(); render()
                    say("Лента перемещена в папку " + groups[i - 1])
                }
            }
        }
    }

    private fun feedSound(f: RssFeed) {
        val files = Sounds.builtIn
        // values runs parallel to choices. "" means the general new-item sound, "-" means no
        // sound, and then come the built-in file names. Labels drop the extension, so "ding.ogg"
        // shows as "ding".
        val choices = listOf("Общий звук новой записи", "Без звука") + files.map { it.substringBeforeLast('.') }
        val values = listOf("", Sounds.NONE) + files
        // indexOf gives -1 when the stored sound is not in values.
        choose("Звук ленты " + f.name, choices, values.indexOf(f.sound),
            { i -> with(values[i]) { Sounds.playValue(if (isEmpty()) Sounds.value(SoundEvent.RSS) else this, true) } }) { i ->
            f.sound = values[i]; RssStore.save(); say("Звук выбран")
        }
    }

    private fun itemActions(f: RssFeed, i: RssItem) {
        actions(i.title, listOf(
            "Открыть" to { openItem(f, i, false) },
            "Открыть на сайте" to {
                if (i.link.isBlank()) say("У записи нет ссылки") else {
                    // Marks the item read and saves but does not re-render. The list refreshes in
                    // onResume after returning from the browser.
                    openUrl(i.link); i.read = true; RssStore.save()
                }
            },
            (if (i.read) "Отметить непрочитанной" else "Отметить прочитанной") to { i.read = !i.read; RssStore.save(); render() },
            "Копировать ссылку" to {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Ссылка", i.link))
                say("Ссылка скопирована")
            },
            "Удалить запись" to { RssStore.moveToTrash(f, listOf(i)); RssStore.save(); render(); Sounds.play(SoundEvent.DELETE); say("Запись перемещена в корзину RSS-лент") }))
    }

    private fun trashActions(f: RssFeed, i: RssItem) {
        actions(i.title, listOf(
            "Восстановить запись" to { RssStore.restore(f, i); RssStore.save(); render(); say("Запись восстановлена в ленту " + f.name) },
            "Удалить навсегда" to {
                confirm("Удалить запись навсегда?", "Удалить") {
                    RssStore.deleteForever(f, i); RssStore.save(); render(); say("Запись удалена")
                }
            }))
    }

    private fun emptyTrash() {
        // Checking the count first means the confirmation appears only when there is something to
        // delete, and the prompt shows how many.
        val count = RssStore.trashCount
        if (count == 0) { say("Корзина RSS-лент пуста"); return }
        confirm("Удалить навсегда все записи из корзины RSS-лент (" + count + ")?", "Удалить") {
            RssStore.emptyTrash(); RssStore.save(); render(); Sounds.play(SoundEvent.DELETE); say("Корзина RSS-лент очищена")
        }
    }

    private fun markAll(f: RssFeed) {
        for (i in f.items) i.read = true
        RssStore.save(); render(); say("Все записи отмечены прочитанными")
    }

    private fun update(feeds: List<RssFeed>) {
        // An empty list, such as a folder with no feeds, only reports "no feeds" and starts
        // nothing.
        if (feeds.isEmpty()) { say("Лент нет"); return }
        say("Обновление лент")
        bg({ MailSync.updateFeeds(feeds) }, { found ->
            render()
            // The result is a map whose values are summed as new items. For example, values 2, 0
            // and 3 report "Новых записей: 5".
            val n = found.values.sum()
            say(if (n > 0) "Новых записей: " + n else "Новых записей нет")
        })
    }

    private fun addFeed() {
        val p = vertical()
        val url = field(p, "Адрес ленты или сайта", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val name = field(p, "Своё название (можно не указывать)", "")
        dialog("Новая RSS-лента").setView(p).setPositiveButton("Добавить") { _, _ ->
            val u = RssReader.normalizeUrl(url.text.toString())
            // normalizeUrl returns null for input it rejects, and then nothing is downloaded.
            if (u == null) { showError("Адрес ленты указан неверно. Пример: https://example.ru/rss"); return@setPositiveButton }
            // URLs are compared ignoring case, so an address differing only in letter case counts
            // as already added.
            if (RssStore.feeds.any { it.url.equals(u, true) }) { toast("Эта лента уже добавлена"); return@setPositiveButton }
            say("Загрузка ленты")
            bg({ RssReader.download(u) }, { data ->
                if (RssStore.feeds.any { it.url.equals(data.url, true) }) { toast("Эта лента уже добавлена"); return@bg }
                val custom = name.text.toString().trim()
                // A blank custom name falls back to the feed's own title, and customTitle records
                // whether a custom name was given.
                val f = RssFeed(url = data.url, title = if (custom.isEmpty()) data.title else custom, customTitle = custom.isNotEmpty())
                // Keeps only the 200 newest items by date.
                f.items = data.items.sortedByDescending { it.date }.take(200).toMutableList()
                f.updated = System.currentTimeMillis()
                RssStore.feeds.add(f); RssStore.save(); render()
                say("Лента " + f.name + " добавлена, записей " + f.items.size)
            }, { e -> showError(if (e is IllegalArgumentException) e.message ?: "" else "Не удалось загрузить ленту. Проверьте адрес и интернет.") })
        }.setNegativeButton("Отмена", null).show()
    }

    /**
     * Wraps a folder name so click and longClick can tell a folder entry apart from the "trash"
     * marker string.
     */
    private class RssGroup(val name: String)

    companion object {
        /**
         * These keys are shared with RssItemActivity through openItem, which also passes the item
         * id under RssItemActivity.EXTRA_ITEM.
         */
        const val EXTRA_FEED = "feed"
        const val EXTRA_TRASH = "trash"
        const val EXTRA_GROUP = "group"
    }
}
