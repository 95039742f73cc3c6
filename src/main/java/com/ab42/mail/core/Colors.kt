/*
 * Resolves UI colours per element key. Each element has a default hex, and Prefs may hold an
 * override for it. get parses the result into an Android colour int. applyScheme copies a preset's
 * full element map into Prefs and records the preset name. The palette maps display labels to hex
 * values, and name turns a hex back into its label.
 */
package com.ab42.mail.core

import android.graphics.Color

object Colors {
    val palette = linkedMapOf(
        "Чёрный" to "#000000", "Белый" to "#FFFFFF", "Жёлтый" to "#FFD600",
        "Оранжевый" to "#FF8C00", "Красный" to "#D50000", "Зелёный" to "#00C853",
        "Синий" to "#1565C0"
    )
    val elements = listOf(
        Triple("bg", "Общий фон приложения", "#000000"),
        Triple("text", "Цвет шрифта", "#FFD600"),
        Triple("account", "Цвет почтовых ящиков в списке", "#FFFFFF"),
        Triple("folder", "Цвет папок", "#00C853"),
        Triple("unread", "Цвет непрочитанных писем", "#FF8C00"),
        Triple("thread", "Цвет цепочек писем", "#FFFFFF"),
        Triple("button", "Фон кнопок", "#1565C0"),
        Triple("buttonText", "Цвет текста на кнопках", "#FFFFFF"),
        Triple("field", "Фон полей ввода", "#FFFFFF"),
        Triple("fieldText", "Цвет текста в полях ввода", "#000000"),
        Triple("bar", "Фон верхней панели", "#000000")
    )

    // Цветовые схемы: название -> карта цветов элементов.
    private val schemeColors: Map<String, Map<String, String>> = mapOf(
        CONTRAST to elements.associate { it.first to it.third },
        DARK to mapOf(
            "bg" to "#000000", "text" to "#FFFFFF", "account" to "#FFFFFF", "folder" to "#FFFFFF",
            "unread" to "#FFD600", "thread" to "#FFFFFF", "button" to "#1565C0", "buttonText" to "#FFFFFF",
            "field" to "#000000", "fieldText" to "#FFFFFF", "bar" to "#000000"
        ),
        LIGHT to mapOf(
            "bg" to "#FFFFFF", "text" to "#000000", "account" to "#000000", "folder" to "#1565C0",
            "unread" to "#D50000", "thread" to "#000000", "button" to "#1565C0", "buttonText" to "#FFFFFF",
            "field" to "#FFFFFF", "fieldText" to "#000000", "bar" to "#FFFFFF"
        )
    )
    /**
     * Preset names, in order. The contrast preset's colours are exactly the defaults listed in
     * elements.
     */
    val schemes = listOf(CONTRAST, DARK, LIGHT)
    const val CUSTOM = "Своя"
    const val CONTRAST = "Контрастная"
    const val DARK = "Тёмная"
    const val LIGHT = "Светлая"

    fun applyScheme(name: String) {
        // Unknown names return here before Prefs is touched, so neither the colours nor the stored
        // scheme change.
        val m = schemeColors[name] ?: return
        for ((k, v) in m) Prefs.setColor(k, v)
        Prefs.scheme = name
    }

    fun hex(key: String): String {
        // Keys not listed in elements fall back to white.
        val def = elements.firstOrNull { it.first == key }?.third ?: "#FFFFFF"
        return Prefs.color(key, def)
    }
    /**
     * A malformed stored value such as "#12" makes parseColor throw, and the method returns white.
     */
    fun get(key: String): Int { return try { Color.parseColor(hex(key)) } catch (e: Exception) { Color.WHITE } }
    /**
     * The match ignores case, so "#ffd600" finds the "#FFD600" entry. An unmatched hex is returned
     * unchanged.
     */
    fun name(hex: String): String = palette.entries.firstOrNull { it.value.equals(hex, true) }?.key ?: hex
    /**
     * Each getter re-reads Prefs on every access, so changed colours show up on the next read.
     */
    val bg get() = get("bg")
    val text get() = get("text")
    val account get() = get("account")
    val folder get() = get("folder")
    val unread get() = get("unread")
    val thread get() = get("thread")
    val button get() = get("button")
    val buttonText get() = get("buttonText")
    val field get() = get("field")
    val fieldText get() = get("fieldText")
    val bar get() = get("bar")
}
