package com.ab42.mail.core

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned

/** Очистка HTML писем: убираем комментарии, скрипты/стили, скрытые блоки и картинки без alt, чистим zero-width filler. */
object HtmlText {
    private val dropBlocks = Regex("(?is)<(script|style|head|title|noscript|template)\\b.*?</\\1\\s*>")
    private val comments = Regex("(?s)<!--.*?-->")
    private val hidden = Regex("(?is)<(div|span|p|table|td|tr|a)\\b[^>]*style\\s*=\\s*[\"'][^\"']*(display\\s*:\\s*none|visibility\\s*:\\s*hidden|mso-hide\\s*:\\s*all)[^\"']*[\"'][^>]*>.*?</\\1\\s*>")
    private val img = Regex("(?is)<img\\b[^>]*>")
    private val alt = Regex("(?is)\\balt\\s*=\\s*[\"']([^\"']*)[\"']")
    // невидимые символы-«пады» (combining grapheme joiner, zero-width, soft hyphen, BOM и т.п.)
    private val filler = Regex("[\\u034F\\u200B-\\u200F\\u00AD\\u2060-\\u2064\\uFEFF\\u180E]")

    /** Преобразует очищенный HTML в Spanned через Html.fromHtml. */
    fun toSpanned(html: String): Spanned {
        // Comments go first so that a commented-out `<script>` or hidden tag cannot open a match
        // that runs into real content.
        var h = comments.replace(html, "")
        h = dropBlocks.replace(h, "")
        // Each lazy match ends at the first closing tag with the same name, so a hidden element
        // that nests that tag can leave a tail. Later passes catch it, up to three.
        repeat(3) { h = hidden.replace(h, "") }                       // вложенные скрытые узлы — за несколько проходов
        // <img> заменяем на текст его alt в скобках; пустой alt или alt длиннее 80 символов отбрасываем
        h = img.replace(h) { m ->
            val a = alt.find(m.value)?.groupValues?.get(1)?.trim() ?: ""
            // Example: alt="Logo" becomes " [Logo] ". The spaces keep the text from running into
            // nearby words.
            if (a.isEmpty() || a.length > 80) "" else " [$a] "
        }
        // после строк таблиц, таблиц и заголовков добавляем перенос строки
        h = h.replace(Regex("(?i)</(tr|table|h[1-6])>"), "</$1><br>")
        // The two-argument fromHtml and FROM_HTML_MODE_COMPACT need API 24.
        return trimBlankLines(Html.fromHtml(filler.replace(h, ""), Html.FROM_HTML_MODE_COMPACT))
    }

    /** Чистый текст без разметки, zero-width уже убраны. */
    fun toPlain(html: String): String = toSpanned(html).toString()

    // Схлопываем более двух подряд идущих '\n' до двух; после перевода строки убираем пробелы/NBSP/табы,
    // за которыми следует '\n' или пробел. В конце обрезаем пробельные символы по краям текста.
    private fun trimBlankLines(s: Spanned): Spanned {
        // The copy keeps the spans, and each delete shifts them.
        val sb = SpannableStringBuilder(s)
        var i = 0
        var newlines = 0
        // After a delete, i stays put because the next char moves into it. Example: "a\n\n\n\nb"
        // becomes "a\n\nb".
        while (i < sb.length) {
            when (sb[i]) {
                '\n' -> { newlines++; if (newlines > 2) { sb.delete(i, i + 1); continue } }
                ' ', '\u00A0', '\t' ->                   // после перевода строки: перед \n или другим пробелом
                    if (newlines > 0 && i + 1 < sb.length && (sb[i + 1] == '\n' || sb[i + 1] == ' ')) { sb.delete(i, i + 1); continue }
                else -> newlines = 0                     // любой другой символ разрывает серию \n
            }
            i++
        }
        // Edges are trimmed only after the loop, so leading and trailing newlines also go.
        while (sb.isNotEmpty() && sb[0].isWhitespace()) sb.delete(0, 1)
        while (sb.isNotEmpty() && sb[sb.length - 1].isWhitespace()) sb.delete(sb.length - 1, sb.length)
        return sb
    }
}
