package com.ab42.mail

import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import com.ab42.mail.core.AppInfo
import com.ab42.mail.ui.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AboutTest : AppCase() {
    private fun texts(a: AboutActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun page(a: AboutActivity, button: String): AboutActivity {
        tap(a, button)
        return open(AboutActivity::class.java, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun pagesOpenFromTheMainPage() {
        // Неизвестная страница открывает главную; версия — из манифеста
        val main = open(AboutActivity::class.java, Intent(app, AboutActivity::class.java).putExtra(AboutActivity.EXTRA_PAGE, "нет"))
        assertTrue("Почта ab42, версия 1.0" in texts(main))

        val log = texts(page(main, "Список изменений"))
        assertTrue("Версия 1.0" in log && log.any { it.startsWith("\u2022 Первая версия.\n\u2022 Почта по IMAP") })

        val faq = page(main, "Вопросы и ответы")
        for ((q, answer) in AppInfo.faq) {
            tap(faq, q)
            assertEquals(q, shadowOf(dialog).title)
            assertEquals(answer, shadowOf(dialog).message)
            press()
        }

        val contacts = page(main, "Контакты")
        tap(contacts, "Копировать")
        assertEquals("0000000000000000", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(said("Номер карты скопирован"))
        tap(contacts, "Подписаться на Телеграм")
        val link = shadowOf(contacts).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://t.me/+example", link.action to link.dataString)
    }
}
