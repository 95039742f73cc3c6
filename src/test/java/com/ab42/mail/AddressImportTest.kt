/*
 * Imports contacts from vCard, CSV in two encodings and separators, LDIF-style text and the
 * phone's contacts, then exports to vCard and CSV and imports the result back. Each file import
 * goes through the menu, a document request answered with a file under filesDir, and a
 * confirmation dialog whose message counts found and added addresses. Every import adds to the
 * shared AddressBook, so each step's duplicate count depends on what earlier steps added.
 */
package com.ab42.mail

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.ab42.mail.core.AddressBook
import com.ab42.mail.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

class AddressImportTest : AppCase() {
    private lateinit var m: MainActivity

    private fun menu(vararg path: String) { tap(m, "Меню"); path.forEach { pick(it) } }

    /** Hands [file] back as the document picker would, for the request the menu just made. */
    private fun picked(action: String, file: File) {
        // Takes the request the menu just made and checks its action, so an open request and a
        // create request cannot be mixed up.
        val req = shadowOf(m).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Imports [bytes] as a picked file; returns what the confirmation said and then the result. */
    private fun import(bytes: ByteArray): String {
        menu("Импорт адресной книги", "Из файла")
        // The file "in" is rewritten on every call, so each import reads only the bytes it is
        // given.
        picked(Intent.ACTION_OPEN_DOCUMENT, File(app.filesDir, "in").apply { writeBytes(bytes) })
        return confirmed()
    }

    private fun confirmed(): String {
        // The question starts with "Найдено" when addresses were found, and with "Адресов" when
        // none were; that second case has no confirmation step.
        waitUntil { dialog.isShowing && shadowOf(dialog).message.let { it.startsWith("Найдено") || it.startsWith("Адресов") } }
        val asked = shadowOf(dialog).message.toString()
        if (!asked.startsWith("Найдено")) return asked
        press()
        // Joins the question's first sentence to the result message. For example, "Найдено
        // адресов: 3. …" is cut at the first period to "Найдено адресов: 3", then ". " and the
        // result are appended.
        return asked.substringBefore(".") + ". " + shadowOf(dialog).message
    }

    private fun export(kind: String): ByteArray {
        val f = File(app.filesDir, "out")
        menu("Экспорт адресной книги", kind)
        picked(Intent.ACTION_CREATE_DOCUMENT, f)
        waitUntil { said("Адресная книга сохранена, адресов: ${AddressBook.contacts.size}") && f.length() > 0 }
        // The output file is deleted after reading, so on the next export the length check again
        // proves a fresh write.
        return f.readBytes().also { f.delete() }
    }

    @Test
    fun importsFilesAndPhoneContactsAndExportsBack() {
        AddressBook.add("Пётр", "petr@example.com")
        m = open(MainActivity::class.java)

        // Three addresses come from two cards, because the second card has two EMAIL lines; its
        // name is built from N (family;given) as "Анна Сидорова".
        assertEquals("Найдено адресов: 3. Добавлено адресов: 2. Уже были в адресной книге: 1.", import((
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Иван Петров\r\nEMAIL;TYPE=INTERNET:ivan@example.com\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8:Сидорова;Анна;;;\r\nEMAIL:anna@example.com\r\nEMAIL:petr@example.com\r\nEND:VCARD\r\n"
        ).toByteArray()))
        // The header row is skipped; ivan came from the vCard, so one of the two rows is counted
        // as already present.
        assertEquals("Найдено адресов: 2. Добавлено адресов: 1. Уже были в адресной книге: 1.",
            import("Имя;Фамилия;Адрес E-mail\r\nОльга;Смирнова;olga@example.com\r\nИван;Петров;ivan@example.com\r\n".toByteArray(charset("windows-1251"))))
        // The second line repeats boris with its columns swapped, so only one address is found;
        // with no duplicates the message has no "already" sentence.
        assertEquals("Найдено адресов: 1. Добавлено адресов: 1.", import("Борис,boris@example.com\nboris@example.com,Борис\n".toByteArray()))
        // The second entry has no cn line, so its name comes from givenName and sn: "Глеб Орлов".
        assertEquals("Найдено адресов: 2. Добавлено адресов: 2.",
            import("dn: cn=Вера\ncn: Вера\nmail: vera@example.com\n\ndn: cn=Глеб\ngivenName: Глеб\nsn: Орлов\nmail: gleb@example.com\n".toByteArray()))
        assertEquals("Адресов электронной почты не найдено.", import("Имя,Телефон\nОля,123\n".toByteArray()))

        // Контакты телефона: сначала спрашивается разрешение; отказ — сообщение
        menu("Импорт адресной книги", "Из контактов телефона")
        val ask = shadowOf(m).lastRequestedPermission
        assertEquals(listOf(READ_CONTACTS), ask.requestedPermissions.toList())
        m.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Без доступа к контактам импорт из телефона невозможен", ShadowToast.getTextOfLatestToast())
        // MatrixCursor fills each row by position in the app's own projection, so this answer
        // assumes the address column comes before the name column.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { addRow(arrayOf("zoya@example.com", "Зоя")); addRow(arrayOf("noname@example.com", null)) }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(app).grantPermissions(READ_CONTACTS)
        menu("Импорт адресной книги", "Из контактов телефона")
        assertEquals("Найдено адресов: 2. Добавлено адресов: 2.", confirmed())

        val book = AddressBook.contacts.map { it.toString() }
        assertEquals(listOf("noname@example.com", "Анна Сидорова, anna@example.com", "Борис, boris@example.com", "Вера, vera@example.com",
            "Глеб Орлов, gleb@example.com", "Зоя, zoya@example.com", "Иван Петров, ivan@example.com",
            "Ольга Смирнова, olga@example.com", "Пётр, petr@example.com"), book)

        // Выгрузка в vCard и CSV загружается обратно без изменений
        for (kind in listOf("vCard", "CSV")) {
            // For each format: export, empty the book, re-import. All nine addresses must count as
            // new and match the earlier list; kind serves as the assertion message.
            val bytes = export(kind)
            AddressBook.contacts.clear()
            assertEquals("Найдено адресов: 9. Добавлено адресов: 9.", import(bytes))
            assertEquals(kind, book, AddressBook.contacts.map { it.toString() })
        }
    }
}
