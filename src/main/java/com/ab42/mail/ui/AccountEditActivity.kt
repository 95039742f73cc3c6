/*
 * Builds a form screen that creates a new mail account or edits a stored one, prefilling every
 * field from that account or from a default Account(). The provider spinner and the address field
 * feed applyProvider and updateVisibility, which copy preset server settings into the IMAP and
 * SMTP fields and show or hide the server block. The loading flag keeps these callbacks from
 * overwriting saved values while the form is being built. Both the test and save buttons go
 * through check and collect. Save also adds new accounts, resets the cache when the incoming
 * server or address changes, persists the store and reschedules background mail checking.
 */
package com.ab42.mail.ui

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.Preset
import com.ab42.mail.core.Providers
import com.ab42.mail.core.Security
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.CheckJobService
import com.ab42.mail.work.PushService

class AccountEditActivity : BaseActivity() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var provider: Spinner
    private lateinit var servers: LinearLayout
    private lateinit var imapHost: EditText
    private lateinit var imapPort: EditText
    private lateinit var imapSec: Spinner
    private lateinit var smtpHost: EditText
    private lateinit var smtpPort: EditText
    private lateinit var smtpSec: Spinner
    private lateinit var login: EditText
    private lateinit var senderName: EditText
    private lateinit var boxName: EditText
    private lateinit var showAddress: CheckBox
    private lateinit var signature: EditText
    private lateinit var saveSent: CheckBox
    private lateinit var notify: CheckBox
    private lateinit var emptyTrash: CheckBox

    /**
     * The account being edited, or null in create mode; it decides the title, the initial provider
     * mode, whether save adds to the store, and whether a cache reset is considered.
     */
    private var existing: Account? = null
    /**
     * Position in Providers.choices; the address listeners compare it with 0 directly, while other
     * code compares providerName with Providers.AUTO.
     */
    private var providerIndex = 0
    /**
     * Stays true until onCreate has wired every view, so selection or text events fired while the
     * form is built do not replace stored settings.
     */
    private var loading = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no account matches, existing is null and the screen works in create mode on a
        // default Account().
        existing = AccountStore.find(intent.getStringExtra(EXTRA_ID))
        val a = existing ?: Account()

        val root = simpleScreen(if (existing == null) "Новая почта" else "Настройки ящика ${a.email}")

        email = field(root, "Адрес почты", a.email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, hint = "name@yandex.ru")
        password = field(root, "Пароль приложения", a.password, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        // Keeps TYPE_CLASS_TEXT and swaps only the password variation, then moves the cursor back
        // to the end of the text.
        checkbox(root, "Показать пароль", false) { _, checked ->
            password.inputType = InputType.TYPE_CLASS_TEXT or
                if (checked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            password.setSelection(password.text.length)
        }

        // Неизвестный провайдер — первый пункт списка
        val names = Providers.choices
        // A saved provider missing from the list gives indexOf -1, which is mapped to 0.
        providerIndex = names.indexOf(a.provider).let { if (it < 0) 0 else it }
        // Сохранённый аккаунт без известного провайдера открываем в ручном режиме
        if (existing != null && providerIndex == 0) {
            // For a saved account this shows its stored servers as they are, instead of replacing
            // them through address detection.
            providerIndex = names.indexOf(Providers.MANUAL)
        }
        provider = spinner(root, "Настройки почты", names, providerIndex) { idx ->
            providerIndex = idx
            // При загрузке экрана не перезаписываем сохранённые настройки
            if (!loading) applyProvider(true)
        }

        // Видимость блока серверов задаёт updateVisibility
        servers = vertical()
        servers.setPadding(0, 0, 0, 0)
        servers.addView(text("Входящая почта (IMAP)", bold = true))
        imapHost = field(servers, "Сервер входящей почты", a.imapHost, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        imapPort = field(servers, "Порт входящей почты", a.imapPort.toString(), InputType.TYPE_CLASS_NUMBER)
        // The spinner position is the enum ordinal, and collect reads it back by position, so the
        // list order must match Security.values().
        imapSec = spinner(servers, "Шифрование входящей почты", Security.values().map { it.title }, a.imapSecurity.ordinal) {}
        servers.addView(text("Исходящая почта (SMTP)", bold = true))
        smtpHost = field(servers, "Сервер исходящей почты", a.smtpHost, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        smtpPort = field(servers, "Порт исходящей почты", a.smtpPort.toString(), InputType.TYPE_CLASS_NUMBER)
        smtpSec = spinner(servers, "Шифрование исходящей почты", Security.values().map { it.title }, a.smtpSecurity.ordinal) {}
        root.addView(servers)

        login = field(root, "Логин, если отличается от адреса", a.userName, hint = "обычно оставьте пустым")
        senderName = field(root, "Имя отправителя (видят получатели)", a.senderName,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        boxName = field(root, "Имя почтового ящика", a.boxName,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // Unchecking is undone while the box name is blank, and the message is given both as a
        // toast and through say.
        showAddress = checkbox(root, "Отображать адрес почтового ящика", a.showAddress) { box, checked ->
            if (!checked && boxName.text.isBlank()) {
                box.isChecked = true
                toast("Сначала введите имя почтового ящика выше")
                say("Сначала введите имя почтового ящика выше")
            }
        }
        signature = field(root, "Подпись в тексте сообщения", a.signature,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 3)
        saveSent = checkbox(root, "Сохранять копию отправленных писем в папке «Отправленные»", a.saveSentCopy)
        notify = checkbox(root, "Уведомлять о новых письмах в этом ящике", a.notify)
        emptyTrash = checkbox(root, "Очищать корзину при выходе", a.emptyTrashOnExit)

        root.addView(button("Получить пароль приложения", desc = "Получить пароль приложения, открывает страницу почтового сервиса") { passwordPage() }, fullWidth())
        root.addView(button("Проверить подключение") { test() }, fullWidth())
        root.addView(button("Сохранить") { save() }, fullWidth())
        root.addView(button("Отмена") { finish() }, fullWidth())

        // При автоопределении обновляем видимость серверов при каждом изменении адреса
        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing only changes visibility; fields are filled from a preset when focus
                // leaves the address field.
                if (!loading && providerIndex == 0) updateVisibility()
            }
        })
        // При уходе с поля адреса подставляем настройки по адресу
        email.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && providerIndex == 0) applyProvider(false)
        }

        loading = false
        // A new account gets preset values for the initial provider, while an existing one keeps
        // its saved servers and only has its visibility adjusted.
        if (existing == null) applyProvider(false) else updateVisibility()
    }

    private val providerName get() = Providers.choices[providerIndex]

    /** Явно выбранный пресет или определённый по адресу, если выбрано автоопределение. */
    private fun preset(): Preset? = when (providerName) {
        // In auto mode the preset depends on the current address text, so the result can change on
        // every call.
        Providers.AUTO -> Providers.detect(email.text.toString())
        Providers.MANUAL -> null
        else -> Providers.byName(providerName)
    }

    /**
     * При автоопределении блок серверов прячется, если сервис определился
     * по адресу или в адресе ещё нет @, и остаётся видимым в противном случае.
     */
    private fun updateVisibility() {
        val auto = providerName == Providers.AUTO
        val detected = Providers.detect(email.text.toString()) != null
        val show = !auto || (!detected && email.text.contains('@'))
        servers.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Подставляет в поля серверов данные из пресета, если он известен. */
    private fun applyProvider(announce: Boolean) {
        // The guess fallback is used only in auto mode with an @ present; in manual mode preset is
        // null and the fields are left untouched.
        val preset = preset()
            ?: if (providerName == Providers.AUTO && email.text.contains('@'))
                Providers.guess(email.text.toString())
            else null
        if (preset != null) {
            imapHost.setText(preset.imapHost)
            imapPort.setText(preset.imapPort.toString())
            imapSec.setSelection(preset.imapSecurity.ordinal)
            smtpHost.setText(preset.smtpHost)
            smtpPort.setText(preset.smtpPort.toString())
            smtpSec.setSelection(preset.smtpSecurity.ordinal)
            // The preset also overrides the user's sent-copy choice.
            saveSent.isChecked = preset.saveSentCopy
        }
        updateVisibility()
        // Only the spinner callback passes true; the focus and start-up calls fill fields
        // silently.
        if (announce) {
            val auto = providerName == Providers.AUTO
            val msg = when {
                auto && Providers.detect(email.text.toString()) != null ->
                    "Настройки определены по адресу почты"
                auto -> "Почтовый сервис не определился, заполните настройки серверов ниже"
                providerName == Providers.MANUAL -> "Введите настройки серверов ниже"
                else -> "Настройки $providerName подставлены ниже, их можно изменить"
            }
            say(msg)
        }
    }

    private fun collect(target: Account): Account {
        // Если блок серверов скрыт при автоопределении, подставляем настройки перед чтением полей
        if (providerName == Providers.AUTO && servers.visibility == View.GONE) applyProvider(false)
        target.email = email.text.toString().trim()
        target.password = password.text.toString()
        target.provider = if (providerName == Providers.AUTO)
            // An undetected address is stored as MANUAL, so reopening the account later shows its
            // server block.
            Providers.detect(target.email)?.name ?: Providers.MANUAL
        else providerName
        target.imapHost = imapHost.text.toString().trim()
        // A blank or non-numeric port falls back to 993, the standard implicit-TLS IMAP port; 465
        // plays the same role for SMTP below.
        target.imapPort = imapPort.text.toString().toIntOrNull() ?: 993
        // coerceAtLeast(0) turns a -1 "nothing selected" position into the first Security value.
        target.imapSecurity = Security.values()[imapSec.selectedItemPosition.coerceAtLeast(0)]
        target.smtpHost = smtpHost.text.toString().trim()
        target.smtpPort = smtpPort.text.toString().toIntOrNull() ?: 465
        target.smtpSecurity = Security.values()[smtpSec.selectedItemPosition.coerceAtLeast(0)]
        target.userName = login.text.toString().trim()
        target.senderName = senderName.text.toString().trim()
        target.boxName = boxName.text.toString().trim()
        // Скрыть адрес можно только при непустом имени ящика.
        // Пустое имя всегда означает "показать адрес".
        target.showAddress = showAddress.isChecked || target.boxName.isBlank()
        target.signature = signature.text.toString()
        target.saveSentCopy = saveSent.isChecked
        target.notify = notify.isChecked
        target.emptyTrashOnExit = emptyTrash.isChecked
        return target
    }

    /**
     * Returns the first error message, or null when the form is usable. Calling collect here can
     * run applyProvider and rewrite the server fields.
     */
    private fun check(): String? {
        val e = email.text.toString().trim()
        if (!e.contains('@')) return "Введите адрес почты"
        if (password.text.isEmpty()) return "Введите пароль приложения"
        val a = collect(Account())
        if (a.imapHost.isBlank() || a.smtpHost.isBlank()) return "Укажите серверы входящей и исходящей почты"
        return null
    }

    /** Открывает страницу получения пароля приложения у почтового сервиса. */
    private fun passwordPage() {
        // The chosen or detected preset opens its page directly; otherwise the user picks one from
        // every provider that has a non-empty page.
        val open: (Preset) -> Unit = { p -> openUrl(p.passwordPage) }
        val p = preset() ?: Providers.detect(email.text.toString())
        if (p != null && p.passwordPage.isNotEmpty()) return open(p)
        val known = Providers.all.filter { it.passwordPage.isNotEmpty() }
        actions("Страница получения пароля", known.map { it.name to { open(it) } })
    }

    private fun test() {
        // Validation errors stop the test before any network work starts.
        check()?.let { toast(it); return }
        val a = collect(Account())
        say("Проверка подключения")
        // The connection check runs through bg with a success handler and a failure handler;
        // friendly turns the exception into readable text.
        bg({ MailClient.test(a) },
            { info("Проверка подключения", "Подключение успешно. Получение и отправка почты работают.") },
            { e -> showError("Не удалось подключиться. ${MailClient.friendly(e)}") })
    }

    private fun save() {
        check()?.let { toast(it); return }
        val target = existing ?: Account()
        val newEmail = email.text.toString().trim()
        if (existing == null && AccountStore.accounts.any { it.email.equals(newEmail, ignoreCase = true) }) {
            toast("Такая почта уже добавлена")
            return
        }
        // Смена сервера входящей почты или адреса сбрасывает кеш ящика
        val serverChanged = existing?.let { old ->
            old.imapHost != imapHost.text.toString().trim() || old.email != newEmail
        } ?: false
        // This must follow the serverChanged check, because when editing, target is the same
        // object as existing and collect overwrites its old host and address.
        collect(target)
        if (existing == null) {
            AccountStore.accounts.add(target)
            // A newly added account becomes the current one.
            Prefs.currentAccountId = target.id
        }
        // Переподключение с новыми настройками при следующей работе
        MailClient.disconnect(target)
        // Runs after collect; the id does not change, so this clears the cache and the last-UID
        // mark kept under that id, and the box starts afresh like a new one.
        if (serverChanged) { MailCache.deleteAccount(target.id); MailCache.setLastUid(target.id, -1L) }
        // The store is persisted only after the account is added and any cache reset is done.
        AccountStore.save()
        // Background checking and push are re-applied so they pick up the new or changed account.
        CheckJobService.schedule(this)
        PushService.apply(this, true)
        // existing is still null here for a new account, which picks the "added" message.
        toast(if (existing == null) "Почта добавлена" else "Настройки сохранены")
        finish()
    }

    /**
     * Intent extra key carrying the id of the account to edit; leaving it out opens create mode.
     */
    companion object { const val EXTRA_ID = "id" }
}
