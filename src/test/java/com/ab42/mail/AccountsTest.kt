package com.ab42.mail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.mail.MailClient
import com.ab42.mail.ui.AccountEditActivity
import com.ab42.mail.ui.AccountsActivity
import com.ab42.mail.work.MailSync
import com.ab42.mail.work.PushService
import java.io.File
import javax.mail.AuthenticationFailedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountsTest : AppCase() {
    private fun field(a: Activity, label: String): EditText =
        a.findViewById(views(a.window.decorView).first { it is TextView && it.text == label }.labelFor)

    /** Ставит фокус в поле и вводит текст, как пользователь: фокус уходит с прежнего поля. */
    private fun type(a: Activity, label: String, v: String) = field(a, label).run { requestFocus(); setText(v) }

    private fun spinner(a: Activity, label: String, item: String) {
        val s = views(a.window.decorView).first { it is Spinner && "${it.contentDescription}".startsWith(label) } as Spinner
        s.setSelection(List(s.adapter.count) { s.adapter.getItem(it) }.indexOf(item))
        waitUntil { "${s.contentDescription}" == "$label: $item" }
    }

    /** Текст открытого окна сообщения, null — окна нет. */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { "${shadowOf(it).message}" }

    @Test
    fun accountIsMadeCheckedSavedToggledAndDeleted() {
        account("boris@local.test")
        greenMail.setUser("anna@local.test", "anna@local.test", "secret")
        val e = open(AccountEditActivity::class.java)
        // Известный домен подставляет серверы и прячет их блок
        type(e, "Адрес почты", "anna@ya.ru")
        type(e, "Пароль приложения", "wrong")
        assertEquals("imap.yandex.ru", field(e, "Сервер входящей почты").text.toString())
        assertEquals("smtp.yandex.ru", field(e, "Сервер исходящей почты").text.toString())
        assertEquals(View.GONE, (field(e, "Сервер входящей почты").parent as View).visibility)

        // Ручные серверы GreenMail
        type(e, "Адрес почты", "anna@local.test")
        spinner(e, "Настройки почты", "Другой (ввести вручную)")
        assertTrue(said("Введите настройки серверов ниже"))
        for ((l, v) in listOf("Сервер входящей почты" to "127.0.0.1", "Порт входящей почты" to "3143",
                "Сервер исходящей почты" to "127.0.0.1", "Порт исходящей почты" to "3025"))
            type(e, l, v)
        spinner(e, "Шифрование входящей почты", "Без шифрования")
        spinner(e, "Шифрование исходящей почты", "Без шифрования")

        // Неверный пароль — текст MailClient.friendly
        tap(e, "Проверить подключение")
        waitUntil { message() != null }
        assertEquals("Не удалось подключиться. ${MailClient.friendly(AuthenticationFailedException())}", message())
        dialog.dismiss()
        type(e, "Пароль приложения", "secret")
        tap(e, "Проверить подключение")
        waitUntil { message() != null }
        assertEquals("Подключение успешно. Получение и отправка почты работают.", message())

        tap(e, "Сохранить")
        assertEquals("Почта добавлена", ShadowToast.getTextOfLatestToast())
        assertTrue(e.isFinishing)
        val anna = AccountStore.accounts.last()
        assertEquals(anna.id, Prefs.currentAccountId)
        val json = File(app.filesDir, "accounts.json").readText()
        assertTrue("anna@local.test" in json && "secret" !in json)
        AccountStore.init(app)
        assertEquals(listOf("boris@local.test", "anna@local.test"), AccountStore.accounts.map { it.email })
        assertEquals("secret", AccountStore.accounts[1].password)
        assertEquals("127.0.0.1:3143:NONE", AccountStore.accounts[1].run { "$imapHost:$imapPort:$imapSecurity" })

        // Тот же адрес второй раз не добавляется
        val dup = open(AccountEditActivity::class.java)
        type(dup, "Адрес почты", "Anna@Local.test")
        type(dup, "Пароль приложения", "x")
        tap(dup, "Сохранить")
        assertEquals("Такая почта уже добавлена", ShadowToast.getTextOfLatestToast())
        assertEquals(2, AccountStore.accounts.size)

        // Список: проверка выкл/вкл, удаление с кэшем, правилами и текущим ящиком
        val annaId = AccountStore.accounts[1].id
        MailCache.saveFolders(annaId, listOf(FolderInfo("INBOX", "INBOX")))
        SenderFolders.remember(annaId, "x@example.com", "Work", "Work")
        val l = open(AccountsActivity::class.java)
        assertEquals(listOf("boris@local.test", "anna@local.test"), rows(l))
        Prefs.push = true; shadowOf(app).clearStartedServices()
        row(l, "anna@"); pick("Не проверять")
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals("anna@local.test, проверка выключена", rows(l)[1])
        assertTrue(said("Проверка ящика выключена"))
        row(l, "anna@"); pick("Проверять этот ящик")
        assertEquals("anna@local.test", rows(l)[1])
        row(l, "anna@"); pick("Удалить"); press()
        assertEquals(listOf("boris@local.test"), rows(l))
        assertFalse(File(app.filesDir, "cache/$annaId").exists())
        assertTrue(SenderFolders.all.isEmpty())
        assertEquals(AccountStore.accounts[0].id, Prefs.currentAccountId)
        assertTrue(said("Почта удалена"))
    }

    @Test
    fun changedAddressStartsAfreshLikeANewBox() {
        val a = account("old@local.test")
        repeat(3) { deliver(a.email, "Старое $it") }
        MailSync.checkAccount(a)
        greenMail.setUser("new@local.test", "new@local.test", "secret")
        val e = open(AccountEditActivity::class.java, Intent(app, AccountEditActivity::class.java).putExtra(AccountEditActivity.EXTRA_ID, a.id))
        type(e, "Адрес почты", "new@local.test"); tap(e, "Сохранить")
        assertEquals(emptyList<Any>(), MailSync.checkAccount(a))   // первое наполнение, как у нового ящика
        deliver("new@local.test", "Первое"); deliver("new@local.test", "Второе")
        assertEquals(listOf("Первое", "Второе"), MailSync.checkAccount(a).map { it.subject })
    }
}
