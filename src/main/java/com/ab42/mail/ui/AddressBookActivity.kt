package com.ab42.mail.ui

import android.content.Intent
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.Contact

/** Адресная книга: добавить, изменить, удалить адрес или написать по нему. */
class AddressBookActivity : ListScreen() {
    override val screenTitle = "Адресная книга"
    override val addLabel = "Добавить адрес"

    override fun rows(): List<Row> {
        val list = AddressBook.contacts
        // The placeholder row has no contact behind it, so a tap on it finds nothing at index 0.
        if (list.isEmpty()) return listOf(Row("Адресов пока нет. Нажмите «Добавить адрес» внизу экрана"))
        return list.map { Row(it.toString(), "$it. Нажмите, чтобы написать, изменить или удалить") }
    }

    override fun onAdd() = input("Новый адрес", "Имя", "") { name ->
        input("Новый адрес", "Адрес почты", "") { email -> save(null, name, email) }
    }

    /**
     * Writes the contact through AddressBook.add, which keeps the book sorted and saved; an edited
     * contact leaves the list first. An address without @ is refused before anything changes.
     */
    private fun save(old: Contact?, name: String, email: String) {
        if (!email.contains('@')) return toast("Адрес не сохранён: в нём нет знака @")
        val had = old == null && AddressBook.contains(email)
        if (old != null) AddressBook.contacts.remove(old)
        AddressBook.add(name, email)
        refresh()
        say(if (had) "Этот адрес уже есть в книге" else if (old == null) "Адрес добавлен" else "Адрес изменён")
    }

    /**
     * A tap opens the same action menu as a long press.
     */
    override fun onClick(index: Int) = onLongClick(index)
    override fun onLongClick(index: Int) {
        val c = AddressBook.contacts.getOrNull(index) ?: return
        actions(c.toString(), listOf(
            "Написать письмо" to {
                startActivity(Intent(this, ComposeActivity::class.java).putExtra("to", c.getFormatted()))
            },
            "Изменить имя" to { input("Изменить имя", "Имя", c.name) { save(c, it, c.email) } },
            "Изменить адрес" to { input("Изменить адрес", "Адрес почты", c.email) { save(c, c.name, it) } },
            "Удалить" to {
                confirm("Удалить адрес ${c.email} из адресной книги?", "Удалить") {
                    AddressBook.remove(c.email); refresh(); say("Адрес удалён")
                }
            },
        ))
    }
}
