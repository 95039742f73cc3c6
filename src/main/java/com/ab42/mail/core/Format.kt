package com.ab42.mail.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Тексты чисел, дат и размеров для экранов и озвучки. */
object Format {
    private val ru = Locale.forLanguageTag("ru")

    /** "1 письмо", "3 письма", "5 писем", "21 письмо", "11 писем". */
    fun letters(n: Int): String = "$n " + when {
        n % 100 in 11..14 -> "писем"
        n % 10 == 1 -> "письмо"
        n % 10 in 2..4 -> "письма"
        else -> "писем"
    }

    /**
     * Short date for list rows: the time for today, "5 марта" for this year, "5 марта 2023"
     * before it.
     */
    fun date(ms: Long): String {
        val now = Calendar.getInstance()
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        val pattern = when {
            c.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "d MMMM yyyy"
            c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) -> "d MMMM"
            else -> "HH:mm"
        }
        return SimpleDateFormat(pattern, ru).format(Date(ms))
    }

    /** Date and time for the message header: "5 марта 2024, 14:05". */
    fun fullDate(ms: Long): String = SimpleDateFormat("d MMMM yyyy, HH:mm", ru).format(Date(ms))

    /** "512 Б", "20 КБ", "1,5 МБ". */
    fun size(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
        else -> String.format(ru, "%.1f МБ", bytes / (1024.0 * 1024))
    }
}
