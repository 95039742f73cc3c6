/*
 * Shows the stored templates, one row each with its name and insert position. Tapping a row and
 * long-pressing it both offer Edit or Delete. Edit opens TemplateEditActivity with the template
 * id. Delete asks for confirmation, then removes the template, saves the store and rebuilds the
 * rows.
 */
package com.ab42.mail.ui

import android.content.Intent
import com.ab42.mail.core.TemplateStore

/** Список шаблонов писем. */
class TemplatesActivity : ListScreen() {

    override val screenTitle = "Шаблоны"
    override val addLabel = "Добавить шаблон"

    override fun rows(): List<Row> {
        val list = TemplateStore.templates
        // With no templates, a single hint row is shown instead.
        if (list.isEmpty()) return listOf(
            Row("Шаблонов пока нет. Нажмите «Добавить шаблон» внизу экрана"))
        return list.map { t ->
            val pos = if (t.atStart) "в начало письма" else "в конец письма"
            Row("${t.name}, $pos",
                "${t.name}, вставляется $pos. " +
                    "Удерживайте, чтобы редактировать или удалить")
        }
    }

    override fun onAdd() = startActivity(Intent(this, TemplateEditActivity::class.java))

    /**
     * A tap does the same as a long press.
     */
    override fun onClick(index: Int) = onLongClick(index)
    override fun onLongClick(index: Int) {
        // Row indexes follow the list order. getOrNull makes a tap on the hint row, at index 0 of
        // an empty list, do nothing.
        val t = TemplateStore.templates.getOrNull(index) ?: return
        actions(t.name, listOf(
            "Редактировать" to {
                startActivity(Intent(this, TemplateEditActivity::class.java)
                    .putExtra(TemplateEditActivity.EXTRA_ID, t.id))
            },
            "Удалить" to {
                confirm("Удалить шаблон «${t.name}»?", "Удалить") {
                    // The store is saved before refresh, so the rebuilt rows reflect the persisted
                    // list.
                    TemplateStore.templates.remove(t)
                    TemplateStore.save()
                    refresh()
                    say("Шаблон удалён")
                }
            },
        ))
    }
}
