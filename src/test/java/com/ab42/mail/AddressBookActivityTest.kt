/*
 * Drives the address book screen through adding, renaming, deleting and writing to a contact,
 * checking the shown rows after each step. The contacts live in the AddressBook object rather than
 * in the activity, so the last step empties the list and calls init to show that the data is read
 * back.
 */
package com.ab42.mail

import android.widget.EditText
import com.ab42.mail.core.AddressBook
import com.ab42.mail.ui.AddressBookActivity
import com.ab42.mail.ui.ComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddressBookActivityTest : AppCase() {
    /** Fills the input dialog's field and presses its positive button. */
    private fun type(s: String) {
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(s)
        press()
    }

    private fun add(a: AddressBookActivity, name: String, email: String) {
        // Adding shows a name prompt and then an address prompt, so the two type calls answer them
        // in turn.
        tap(a, "Добавить адрес"); type(name); type(email)
    }

    @Test
    fun contactsAreAddedEditedDeletedAndWrittenTo() {
        val a = open(AddressBookActivity::class.java)
        add(a, "Пётр", "petr@example.com")
        add(a, "Анна", "anna@example.com")
        // Rows are sorted by name, so Анна comes first although she was added second.
        assertEquals(listOf("Анна, anna@example.com", "Пётр, petr@example.com"), rows(a))

        // An address without @ is refused with a toast that mentions @, and the book keeps its two
        // contacts.
        add(a, "Без собаки", "nobody.example.com")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("@"))
        assertEquals(2, AddressBook.contacts.size)

        // Пётр → Борис moves the contact to its place in the sorted list.
        row(a, "Пётр"); pick("Изменить имя"); type("Борис")
        assertEquals(listOf("Анна, anna@example.com", "Борис, petr@example.com"), rows(a))

        row(a, "Анна"); pick("Удалить"); press()
        assertEquals(listOf("Борис, petr@example.com"), rows(a))

        row(a, "Борис"); pick("Написать письмо")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("to")!!.contains("petr@example.com"))

        // Restart: the book is read back from addressbook.json.
        AddressBook.contacts.clear()
        AddressBook.init(app)
        assertEquals(listOf("Борис, petr@example.com"), rows(open(AddressBookActivity::class.java)))
    }
}
