package com.ab42.mail.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ab42.mail.core.Prefs

/** Shows [Row]s in a ListView: the row text on screen, [Row.detail] for the screen reader. */
class RowAdapter(private val context: Context, private var rows: List<Row>) : BaseAdapter() {
    /**
     * The row that keeps focus across updates: set by BaseActivity.list when the screen reader's
     * focus lands on a row, and by screens before they move focus with focusRow. -1 means none.
     */
    var focused = -1

    fun update(rows: List<Row>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val r = rows[position]
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        return ((convertView as? TextView) ?: TextView(context)).apply {
            text = r.text
            contentDescription = r.detail
            setTextColor(r.color)
            textSize = Prefs.fontSize.toFloat()
            typeface = if (r.bold || r.unread) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            gravity = Gravity.CENTER_VERTICAL
            minHeight = pad * 4
            // Строки цепочки сдвинуты вправо на уровень вложенности
            setPadding(pad * (1 + 2 * r.indent), pad, pad, pad)
        }
    }
}
