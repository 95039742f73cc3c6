/*
 * Shows one feed entry, taken from the feed's live list or its trash according to the intent
 * extras, in a scrolling text view with a grid of actions below it. onCreate looks up the feed and
 * entry through RssStore and closes the screen if either is missing, then builds the views and
 * calls show. show and step share the feed, item and inTrash fields, and step replaces item with a
 * neighbour from the same list before redrawing. Deleting moves the entry to the trash, or, for an
 * entry already in the trash, removes it for good after a confirmation, and the store is saved in
 * both cases.
 */
package com.ab42.mail.ui

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import com.ab42.mail.core.Format
import com.ab42.mail.core.HtmlText
import com.ab42.mail.core.RssFeed
import com.ab42.mail.core.RssItem
import com.ab42.mail.core.RssStore
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds

class RssItemActivity : BaseActivity() {

    private lateinit var feed: RssFeed
    private lateinit var item: RssItem
    /**
     * Decides which of the feed's lists is searched when the screen opens and walked by step; it
     * does not change after onCreate.
     */
    private var inTrash = false

    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var body: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feed = RssStore.find(intent.getStringExtra(EXTRA_FEED)) ?: run { finish(); return }
        inTrash = intent.getBooleanExtra(EXTRA_TRASH, false)
        val source = if (inTrash) feed.trash else feed.items
        // If no entry in the chosen list matches the id extra, the activity finishes before any
        // view is built.
        item = source.firstOrNull { it.id == intent.getStringExtra(EXTRA_ITEM) } ?: run { finish(); return }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title = topBar(root, item.title, button("Назад", onClick = { finish() }), null)
        val content = vertical()
        info = text("").apply { isFocusable = true }
        content.addView(info)
        body = text("").apply { setTextIsSelectable(true) }
        body.movementMethod = LinkMovementMethod.getInstance()
        content.addView(body)
        root.addView(scroll(content), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        root.addView(buttonGrid(listOf(
            button("Открыть на сайте", confirm = true, onClick = {
                if (item.link.isBlank()) say("У записи нет ссылки") else openUrl(item.link)
            }),
            button("Удалить", confirm = true, help = "Удалить запись", onClick = {
                if (inTrash) {
                    confirm("Удалить запись навсегда?", "Удалить") {
                        RssStore.deleteForever(feed, item); RssStore.save(); say("Запись удалена"); finish()
                    }
                    // Skips the move to trash below, so the permanent delete runs only when the
                    // confirmation dialog's action is chosen.
                    return@button
                }
                RssStore.moveToTrash(feed, listOf(item))
                RssStore.save()
                Sounds.play(SoundEvent.DELETE)
                say("Запись перемещена в корзину")
                finish()
            }),
            button("Предыдущая", confirm = true, help = "Предыдущая запись", onClick = { step(-1) }),
            button("Следующая", confirm = true, help = "Следующая запись", onClick = { step(1) })
        )))

        setContentView(root)
        Sounds.play(SoundEvent.OPEN)
        show()
    }

    /**
     * Every close path plays the close sound, including the early finish calls in onCreate.
     */
    override fun finish() {
        Sounds.play(SoundEvent.CLOSE)
        super.finish()
    }

    private fun show() {
        title.text = item.title
        info.text = item.title + "\nЛента: " + feed.name +
                (if (item.date > 0) "\nДата: " + Format.fullDate(item.date) else "")
        body.text = if (item.summary.isBlank()) "(текста нет, откройте запись на сайте)" else {
            HtmlText.toSpanned(item.summary)
        }
        body.movementMethod = LinkMovementMethod.getInstance()
        // An unread entry is marked read and the store is saved once, whether it was opened
        // directly or reached by stepping; an entry that is already read causes no save.
        if (!item.read) { item.read = true; RssStore.save() }
    }

    private fun step(dir: Int) {
        val list = if (inTrash) feed.trash else feed.items
        // The current entry's position comes from indexOf on the list. For example, with three
        // entries and the current one at index 2, step(1) gives 3, which is outside 0..2, so the
        // last-entry message is spoken and the entry stays as it is.
        val i = list.indexOf(item)
        val next = i + dir
        if (next !in list.indices) {
            say(if (dir > 0) "Это последняя запись" else "Это первая запись")
            return
        }
        item = list[next]
        show()
        say(item.title)
    }

    companion object {
        const val EXTRA_FEED = "feed"
        const val EXTRA_ITEM = "item"
        const val EXTRA_TRASH = "trash"
    }
}
