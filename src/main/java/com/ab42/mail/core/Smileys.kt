/*
 * Holds the fixed list of emoji offered for insertion, each stored as a ready-to-insert string
 * paired with a Russian label.
 */
package com.ab42.mail.core

/** Emoji offered for insertion, each paired with its display name. */
object Smileys {
    /**
     * Each first element is the exact text to insert and may span several UTF-16 chars, so it has
     * to be inserted as a whole string and never split by character. The second element is only
     * the label shown for it.
     */
    val all = listOf(
        "\uD83D\uDE00" to "улыбка", "\uD83D\uDE03" to "радость", "\uD83D\uDE04" to "смех",
        "\uD83D\uDE01" to "широкая улыбка", "\uD83D\uDE06" to "хохот",
        "\uD83D\uDE05" to "смех с потом", "\uD83D\uDE02" to "слёзы от смеха",
        "\uD83D\uDE42" to "лёгкая улыбка", "\uD83D\uDE09" to "подмигивание",
        "\uD83D\uDE0A" to "смущённая улыбка", "\uD83D\uDE07" to "ангел",
        "\uD83D\uDE0D" to "влюблённость", "\uD83D\uDE18" to "воздушный поцелуй",
        "\uD83D\uDE0B" to "вкусно", "\uD83D\uDE1C" to "дразнится", "\uD83E\uDD14" to "задумчивость",
        "\uD83D\uDE10" to "без эмоций", "\uD83D\uDE0F" to "ухмылка",
        "\uD83D\uDE12" to "недовольство", "\uD83D\uDE44" to "закатывает глаза",
        "\uD83D\uDE14" to "грусть", "\uD83D\uDE22" to "слеза", "\uD83D\uDE2D" to "плач",
        "\uD83D\uDE21" to "злость", "\uD83D\uDE31" to "ужас", "\uD83D\uDE33" to "удивление",
        "\uD83D\uDE34" to "сон", "\uD83D\uDE0E" to "крутой", "\uD83E\uDD17" to "объятия",
        "\uD83E\uDD1D" to "рукопожатие", "\uD83D\uDC4D" to "нравится",
        "\uD83D\uDC4E" to "не нравится", "\uD83D\uDC4C" to "отлично",
        "\uD83D\uDC4F" to "аплодисменты", "\uD83D\uDE4F" to "спасибо",
        "\uD83D\uDCAA" to "сила", "\u270C\uFE0F" to "победа", "\uD83D\uDC4B" to "привет",
        "\u2764\uFE0F" to "сердце", "\uD83D\uDC94" to "разбитое сердце", "\uD83D\uDD25" to "огонь",
        "\u2B50" to "звезда", "\uD83C\uDF89" to "праздник", "\uD83C\uDF81" to "подарок",
        "\uD83C\uDF39" to "роза", "\u2600\uFE0F" to "солнце", "\u2615" to "кофе",
        "\u2705" to "готово", "\u2757" to "внимание", "\u2753" to "вопрос"
    )
}
