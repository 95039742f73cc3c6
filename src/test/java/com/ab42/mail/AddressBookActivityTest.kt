package com.ab42.mail

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import com.ab42.mail.core.AddressBook
import com.ab42.mail.ui.AddressBookActivity
import com.ab42.mail.ui.ComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddressBookActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun content(a: AddressBookActivity) = views(a.findViewById<View>(android.R.id.content)!!)
    private fun list(a: AddressBookActivity) = content(a).filterIsInstance<AbsListView>().first()
    private fun rows(a: AddressBookActivity): List<String> = list(a).let { l ->
        (0 until l.adapter.count).map { (l.adapter.getView(it, null, l) as TextView).text.toString() }
    }

    private fun clickRow(a: AddressBookActivity, text: String) {
        val i = rows(a).indexOfFirst { it.contains(text) }
        list(a).performItemClick(null, i, i.toLong()); idle()
    }

    /** Fills the input dialog's field and presses its positive button. */
    private fun type(s: String) {
        val d = dialog()
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(s)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    private fun pick(label: String) {
        val d = shadowOf(dialog())
        d.clickOnItem(d.items.map { it.toString() }.indexOf(label)); idle()
    }

    private fun add(a: AddressBookActivity, name: String, email: String) {
        content(a).first { (it as? TextView)?.text?.toString() == "Добавить адрес" }.performClick()
        idle(); type(name); type(email)
    }

    @Test
    fun contactsAreAddedEditedDeletedAndWrittenTo() {
        val a = Robolectric.buildActivity(AddressBookActivity::class.java).setup().get()
        add(a, "Пётр", "petr@example.com")
        add(a, "Анна", "anna@example.com")
        assertEquals(listOf("Анна, anna@example.com", "Пётр, petr@example.com"), rows(a))

        add(a, "Без собаки", "nobody.example.com")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("@"))
        assertEquals(2, AddressBook.contacts.size)

        // Пётр → Борис moves the contact to its place in the sorted list.
        clickRow(a, "petr@"); pick("Изменить имя"); type("Борис")
        assertEquals(listOf("Анна, anna@example.com", "Борис, petr@example.com"), rows(a))

        clickRow(a, "anna@"); pick("Удалить")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("Борис, petr@example.com"), rows(a))

        clickRow(a, "petr@"); pick("Написать письмо")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("to")!!.contains("petr@example.com"))

        // Restart: the book is read back from addressbook.json.
        AddressBook.contacts.clear()
        AddressBook.init(RuntimeEnvironment.getApplication())
        val b = Robolectric.buildActivity(AddressBookActivity::class.java).setup().get()
        assertEquals(listOf("Борис, petr@example.com"), rows(b))
    }
}
