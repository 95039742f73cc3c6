package com.ab42.mail

import android.net.Uri
import android.os.Bundle
import com.ab42.mail.core.AddressBook
import com.ab42.mail.work.VoiceProvider
import javax.mail.Flags
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Voice commands of Система ab42 through the provider's authority, against GreenMail. */
class VoiceProviderTest : AppCase() {
    private val provider = Robolectric.buildContentProvider(VoiceProvider::class.java).create().get()

    private fun call(method: String, vararg x: Pair<String, Any>): Bundle {
        val b = Bundle()
        for ((k, v) in x) when (v) {
            is Int -> b.putInt(k, v); is Long -> b.putLong(k, v); else -> b.putString(k, v.toString())
        }
        return app.contentResolver.call(Uri.parse("content://com.ab42.mail.voice"), method, null, b)!!
    }

    private fun flags(user: String, subject: String) = greenMail.managers.imapHostManager
        .getInbox(greenMail.userManager.getUserByEmail(user)).nonDeletedMessages
        .first { it.mimeMessage.subject == subject }.flags

    @Test
    fun commandsFromSystemWorkOthersAreRefused() {
        account("ann@example.com"); account("bob@example.com")
        for (s in listOf("Первое", "Второе", "Третье")) deliver("ann@example.com", s)
        deliver("ann@example.com", "Старое", folder = "Trash")
        deliver("bob@example.com", "Старый черновик", folder = "Drafts")
        AddressBook.add("Вера", "vera@example.com")

        shadowOf(provider).setCallingPackage("com.example.other")
        val refused = call("accounts")
        assertFalse(refused.getBoolean("ok"))
        assertEquals("Запрос не от Системы ab42", refused.getString("error"))

        shadowOf(provider).setCallingPackage("com.ab42.system")
        val acc = call("accounts")
        assertEquals(listOf("ann@example.com", "bob@example.com"), acc.getStringArrayList("emails"))
        assertEquals(0, acc.getInt("default"))

        val inbox = call("inbox", "count" to 2)
        assertEquals(3, inbox.getInt("total"))
        assertEquals(3, inbox.getInt("unread"))
        val items = JSONArray(inbox.getString("items"))
        assertEquals(listOf("Третье", "Второе"), List(items.length()) { items.getJSONObject(it).getString("subject") })
        val uid = items.getJSONObject(0).getLong("uid")

        assertEquals("В Почте ab42 2 ящика. Ящика номер 3 нет.", call("inbox", "box" to 2).getString("error"))

        val m = JSONObject(call("message", "box" to 0, "uid" to uid).getString("message"))
        assertEquals("Текст: Третье", m.getString("text"))
        assertTrue(flags("ann@example.com", "Третье").contains(Flags.Flag.SEEN))

        val sent = call("send", "to" to "bob@example.com", "subject" to "Ответ", "text" to "Да",
            "inReplyTo" to m.getString("messageId"), "replyUid" to uid)
        assertTrue(sent.getBoolean("ok"))
        waitUntil { "Ответ" in serverSubjects("bob@example.com") }
        assertTrue(flags("ann@example.com", "Третье").contains(Flags.Flag.ANSWERED))
        assertTrue(AddressBook.contains("bob@example.com"))

        assertFalse(call("delete", "uid" to uid).getBoolean("permanent"))
        assertEquals(listOf("Первое", "Второе"), serverSubjects("ann@example.com"))
        assertEquals(listOf("Старое", "Третье"), serverSubjects("ann@example.com", "Trash"))

        val book = JSONArray(call("contacts").getString("contacts"))
        assertEquals(listOf("bob@example.com", "vera@example.com"), List(book.length()) { book.getJSONObject(it).getString("email") })

        assertTrue(call("draft", "box" to 1, "subject" to "Набросок").getBoolean("ok"))
        assertEquals(listOf("Старый черновик", "Набросок"), serverSubjects("bob@example.com", "Drafts"))
    }
}
