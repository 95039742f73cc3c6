/*
 * Creates, edits and deletes text templates through the list and editor screens. It then reloads
 * the store to show that the changes were saved, and inserts two templates into a compose body,
 * one placed at the start and one at the end.
 */
package com.ab42.mail

import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.TemplateStore
import com.ab42.mail.ui.ComposeActivity
import com.ab42.mail.ui.TemplateEditActivity
import com.ab42.mail.ui.TemplatesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TemplatesTest : AppCase() {
    /** Opens the editor that [list] started, fills it and saves. */
    private fun edit(list: TemplatesActivity, name: String, text: String, atEnd: Boolean = false): TemplateEditActivity {
        // The editor is built from the intent the list screen just started.
        val e = open(TemplateEditActivity::class.java, shadowOf(list).nextStartedActivity)
        val fields = views(e.window.decorView).filterIsInstance<EditText>()
        // The first EditText takes the name and the second the text.
        fields[0].setText(name); fields[1].setText(text)
        // Spinner position 1 is the "в конец письма" placement, as the rows checked below show.
        if (atEnd) views(e.window.decorView).filterIsInstance<Spinner>().single().setSelection(1)
        // Idling lets the spinner's selection reach the editor before Сохранить is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        tap(e, "Сохранить")
        return e
    }

    @Test
    fun templatesAreMadeEditedDeletedAndInserted() {
        val list = open(TemplatesActivity::class.java)
        tap(list, "Добавить шаблон")
        // A name of spaces only is rejected: the editor stays open and a toast asks for a name.
        assertFalse(edit(list, "  ", "Текст").isFinishing)
        assertEquals("Введите имя шаблона", ShadowToast.getTextOfLatestToast())
        tap(list, "Добавить шаблон"); assertTrue(edit(list, "Привет", "Здравствуйте!").isFinishing)
        tap(list, "Добавить шаблон"); edit(list, "Пока", "До свидания", atEnd = true)
        tap(list, "Добавить шаблон"); edit(list, "Лишний", "-")
        list.refresh()
        // Each row gives the name and where the text goes.
        assertEquals(listOf("Привет, в начало письма", "Пока, в конец письма", "Лишний, в начало письма"), rows(list))

        row(list, "Привет"); pick("Редактировать"); edit(list, "Привет", "Добрый день!")
        row(list, "Лишний"); pick("Удалить"); press()
        assertEquals(listOf("Привет, в начало письма", "Пока, в конец письма"), rows(list))
        // Clearing before init makes the check read saved templates rather than the ones in
        // memory.
        TemplateStore.templates.clear(); TemplateStore.init(app)
        assertEquals(listOf("Добрый день!", "До свидания"), TemplateStore.templates.map { it.text })

        AccountStore.accounts.add(Account(email = "me@example.com"))
        val c = open(ComposeActivity::class.java)
        // The fifth EditText on the compose screen is the body.
        val body = views(c.window.decorView).filterIsInstance<EditText>()[4]
        body.setText("Текст письма")
        tap(c, "Шаблон"); pick("Пока")
        tap(c, "Шаблон"); pick("Привет")
        // The later pick does not disturb the earlier one: Пока is appended at the end, Привет is
        // put at the start, each on its own line.
        assertEquals("Добрый день!\nТекст письма\nДо свидания", body.text.toString())
    }
}
