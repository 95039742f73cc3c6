/*
 * Shows one of four information pages, chosen in onCreate from the page extra of the launching
 * intent. The main page's buttons start this same activity again with another page value, so each
 * sub-page gets its own back-stack entry. The changelog and question lists are read from AppInfo.
 */
package com.ab42.mail.ui

import android.content.Intent
import android.os.Bundle

import com.ab42.mail.core.AppInfo
import com.ab42.mail.core.Colors

/** Служебные страницы: о приложении, список изменений, вопросы и ответы, контакты и благодарность автору */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra gives null when the extra is absent, and null or any unknown value falls
        // through to the main page.
        when (intent.getStringExtra(EXTRA_PAGE)) {
            CHANGELOG -> changelog()
            FAQ -> faq()
            CONTACTS -> contacts()
            else -> main()
        }
    }

    /**
     * Starting a new instance instead of replacing this screen's content lets Back return to the
     * main page.
     */
    private fun open(page: String) =
        startActivity(Intent(this, AboutActivity::class.java).putExtra(EXTRA_PAGE, page))

    /** Версия приложения, как она записана в сборке */
    private fun getVersion(): String =
        try {
            // The int-flag form of getPackageInfo is deprecated on newer API levels. Any failure
            // yields an empty string, so the title then ends right after "версия" instead of
            // crashing the page.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (e: Exception) {
            ""
        }

    private fun main() {
        val body = simpleScreen("О приложении")
        body.addView(text("Почта ab42, версия ${getVersion()}", bold = true))
        body.addView(
            text(
                "Почтовый клиент, полностью доступный для незрячих и слабовидящих при работе с TalkBack. " +
                    "Приложение бесплатное."
            )
        )
        body.addView(button("Список изменений") { open(CHANGELOG) }, fullWidth())
        body.addView(button("Вопросы и ответы") { open(FAQ) }, fullWidth())
        body.addView(button("Контакты и благодарность автору") { open(CONTACTS) }, fullWidth())
    }

    private fun changelog() {
        val body = simpleScreen("Список изменений")
        // Each entry is split into a version and its items. The items are joined one per line with
        // a bullet prefix, so ["A", "B"] becomes "• A\n• B".
        for ((ver, items) in AppInfo.changelog) {
            body.addView(text("Версия $ver", bold = true))
            body.addView(
                text(
                    items.joinToString("\n", transform = { "\u2022 $it" })
                ).apply {
                    // Making the joined block focusable lets TalkBack read a version's whole list
                    // as one stop.
                    isFocusable = true
                }
            )
        }
    }

    private fun faq() {
        val body = simpleScreen("Вопросы и ответы")
        for ((q, a) in AppInfo.faq) {
            body.addView(
                button(q) { dialog(q).setMessage(a).setPositiveButton("Закрыть", null).show() }.apply {
                    setTextColor(Colors.buttonText)
                },
                fullWidth()
            )
        }
    }

    private fun contacts() {
        val body = simpleScreen("Контакты и благодарность автору")
        val card = field(body, "Сказать спасибо на карту. Озон банк", "0000000000000000")
        // With no key listener the field cannot be edited, while selectable text still allows
        // copying by hand.
        card.keyListener = null
        card.setTextIsSelectable(true)
        body.addView(button("Копировать") {
            // Copies the same number shown in the field, then announces the result, since the
            // clipboard gives no spoken feedback.
            getSystemService(android.content.ClipboardManager::class.java)
                .setPrimaryClip(android.content.ClipData.newPlainText("Номер карты", "0000000000000000"))
            say("Номер карты скопирован")
        }, fullWidth())
        body.addView(text("Контакты для связи", bold = true))
        val address = field(body, "TeamTalk, адрес", "chat.example")
        address.keyListener = null
        address.setTextIsSelectable(true)
        val portField = field(body, "порты", "10333")
        portField.keyListener = null
        portField.setTextIsSelectable(true)
        body.addView(button("Подписаться на Телеграм") {
            openUrl("https://t.me/+example")
        }, fullWidth())
    }

    companion object {
        /** На какую страницу открыть: значение — одно из констант ниже */
        const val EXTRA_PAGE = "page"
        const val CHANGELOG = "changelog"
        const val FAQ = "faq"
        const val CONTACTS = "contacts"
    }

}
