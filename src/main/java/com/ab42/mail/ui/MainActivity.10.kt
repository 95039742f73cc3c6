/*
 * The main mail screen turns gestures and menu choices into actions: writing a message,
 * refreshing, searching, muting notifications, and importing or exporting the address book. Export
 * opens the system document picker with request code 51 (vCard) or 52 (CSV). Import results come
 * back with code 50. onActivityResult sorts the results by code, runs the file work through bg,
 * and handles the outcome in callbacks. The account, folder and smart fields hold the current
 * position, and compose and search read them. A contacts permission answer with code 60 starts the
 * phone contacts import.
 */
package com.ab42.mail.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.AddressImport
import com.ab42.mail.core.FolderInfo
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.work.Notifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Главный экран почты. Пролистывание между аккаунтами и папками.
 */
class MainActivity : BaseActivity() {

    /**
     * When account is null, compose falls back to AccountStore.current. When smart is true,
     * search ignores account and uses the store's current account.
     */
    private var account: Account? = null
    private var folder: FolderInfo? = null
    private var smart = false

    /**
     * found may contain the same address more than once, so the prompt shows the distinct count.
     * If 5 pairs hold 4 distinct addresses and 1 is already in the book, addToBook gives (3, 1),
     * and the report reads "Добавлено адресов: 3. Уже были в адресной книге: 1."
     */
    private fun confirmImport(found: List<Pair<String, String>>) {
        val n = AddressImport.distinctCount(found)
        if (n == 0) {
            info("Импорт адресной книги", "Адресов электронной почты не найдено.")
            return
        }
        confirm(
            "Найдено адресов: $n. Добавить их в адресную книгу? Адреса, " +
                "которые уже есть в книге, не повторятся.",
            "Добавить"
        ) {
            val (added, existing) = AddressImport.addToBook(found)
            info(
                "Импорт адресной книги",
                "Добавлено адресов: $added." +
                    (if (existing > 0) " Уже были в адресной книге: $existing." else "")
            )
        }
    }

    /** Экспорт адресной книги в файл обмена (vCard / CSV). */
    private fun exportAddresses() {
        // Checking for an empty book first means the picker never opens just to write an empty
        // file.
        if (AddressBook.contacts.isEmpty()) {
            info("Экспорт адресной книги", "Адресная книга пуста.")
            return
        }
        // Each option starts its own document request. The code it passes (51 or 52) is the only
        // thing onActivityResult uses later to pick the export format.
        actions("Экспорт адресной книги", listOf(
            "vCard — для Outlook, Thunderbird, Gmail, телефона (.vcf)"
                to { exportAddressesCreate(this, "text/x-vcard", "Адресная книга.vcf", 51) },
            "CSV — для таблиц и других программ (.csv)"
                to { exportAddressesCreate(this, "text/csv", "Адресная книга.csv", 52) }
        ))
    }

    private fun exportAddressesCreate(
        activity: MainActivity, mime: String, name: String, code: Int
    ) {
        // The suggested file name goes in EXTRA_TITLE, so the user can still rename it in the
        // picker.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            activity.startActivityForResult(intent, code)
        } catch (e: Exception) {
            // If no app can handle ACTION_CREATE_DOCUMENT, startActivityForResult throws, and the
            // user sees a toast instead of a crash.
            activity.toast("Не удалось открыть выбор папки")
        }
    }

    private fun displayName(uri: Uri): String {
        // Имя файла подсказывает формат при импорте (книга.vcf).
        return try {
            // The result is an empty string when the query returns null, finds no rows, holds a
            // null name, or throws. AddressImport.read then gets "" as the name.
            contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) ?: "" else "" } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a missing URI ends the handling here, so the file branches below
        // never see a null URI.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        // 50 — импорт из файла, 51 — экспорт vCard, 52 — экспорт CSV.
        when (requestCode) {
            50 -> bg({
                // The whole file is read into memory. A null stream becomes an empty array, and
                // AddressImport.read still receives it.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: ByteArray(0)
                AddressImport.read(bytes, displayName(uri))
            }, { found: List<Pair<String, String>> -> confirmImport(found) }, {
                showError("Не удалось прочитать адресную книгу: ${it.message}")
            })
            51, 52 -> bg({
                // The request code decides the format, so 51 gives vCard and 52 gives CSV. The
                // text is always written as UTF-8.
                val text = if (requestCode == 51) AddressImport.exportVCard()
                    else AddressImport.exportCsv()
                contentResolver.openOutputStream(uri)?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                }
            }, {
                // The count in the message is read from AddressBook when this callback runs.
                say("Адресная книга сохранена, адресов: ${AddressBook.contacts.size}")
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 60) return
        // firstOrNull treats an empty grantResults array, as when the request was interrupted, the
        // same as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            importPhoneContacts()
        } else {
            toast("Без доступа к контактам импорт из телефона невозможен")
        }
    }

    private fun addAccount() {
        startActivity(Intent(this, AccountEditActivity::class.java))
    }

    private fun showMenu() {
        val muteTitle = if (Prefs.muted) {
            // muteUntil is shown as 24-hour HH:mm in the device's default time zone. Locale.US
            // keeps the digits Latin.
            val until = SimpleDateFormat("HH:mm", Locale.US)
                .format(Date(Prefs.muteUntil))
            "Уведомления отключены до $until. Включить"
        } else "Отключить все уведомления"
        actions("Меню", listOf(
            "Написать сообщение" to { compose() },
            "Обновить список писем во всех ящиках" to { refreshAll() },
            "Обновить текущую папку" to { refreshFolder(true, true) },
            "RSS-ленты" to {
                startActivity(Intent(this, RssActivity::class.java))
            },
            muteTitle to { muteMenu() },
            "Поиск писем" to {
                // In smart mode there is no single account, so search uses the store's current
                // account and falls back to INBOX when no folder is set.
                val acc = if (smart) AccountStore.current else account
                if (acc != null) {
                    startActivity(
                        Intent(this, SearchActivity::class.java)
                            .putExtra("account", acc.id)
                            .putExtra("folder", folder?.fullName ?: "INBOX")
                    )
                }
            },
            "Адресная книга" to {
                startActivity(Intent(this, AddressBookActivity::class.java))
            },
            "Импорт адресной книги из других почтовых программ" to { importAddresses() },
            "Экспорт адресной книги в файл" to { exportAddresses() }
        ))
    }

    /** Отключение/включение всех уведомлений на выбранный срок. */
    private fun muteMenu() {
        // While muted, the menu item unmutes at once by setting muteUntil to 0, without offering
        // durations.
        if (Prefs.muted) {
            Prefs.muteUntil = 0L
            say("Уведомления включены")
            return
        }
        val options = listOf(
            "на 30 минут" to 30,
            "на 2 часа" to 120,
            "на 5 часов" to 300,
            "на 12 часов" to 720,
            "на 24 часа" to 1440
        )
        actions("Отключить все уведомления", options.map { (t, min) ->
            t to {
                // Minutes become an absolute deadline in milliseconds. For example, 120 minutes
                // adds 7,200,000 ms to the current time.
                Prefs.muteUntil = System.currentTimeMillis() + min * 60_000L
                // Setting the deadline alone would leave notifications that are already showing on
                // screen. This call clears them.
                Notifier.cancelAll(this)
                say("Уведомления отключены $t")
            }
        })
    }

    private fun showMore() {
        actions(
            "Ещё",
            listOf(
                "Создать шаблон" to {
                    startActivity(Intent(this, TemplatesActivity::class.java))
                },
                "Настройки" to {
                    startActivity(Intent(this, SettingsActivity::class.java))
                },
                "О приложении" to {
                    startActivity(Intent(this, AboutActivity::class.java))
                },
                "Выйти из приложения" to { finish() }
            )
        )
    }

    private fun compose() {
        // Without any account there is no sender, so the user is asked to add mail first.
        if (AccountStore.accounts.isEmpty()) {
            toast("Сначала добавьте почту")
            return
        }
        startActivity(
            Intent(this, ComposeActivity::class.java)
                .putExtra("account", (account ?: AccountStore.current)?.id)
        )
    }

    /**
     * Returns true for every gesture handled here. Returning false for any other gesture leaves it
     * to the caller.
     */
    override fun onGesture(action: String): Boolean = when (action) {
        "prevAccount" -> { switchAccount(-1); true }
        "nextAccount" -> { switchAccount(1); true }
        "prevFolder" -> { switchFolder(-1); true }
        "nextFolder" -> { switchFolder(1); true }
        "refreshFolder" -> { refreshFolder(reloadFolders = true, announce = true); true }
        "refreshAll" -> { refreshAll(); true }
        "menu" -> { showMenu(); true }
        "compose" -> { compose(); true }
        "more" -> { showMore(); true }
        "smart" -> {
            // Entering the smart folder needs it to be enabled and at least one account to exist.
            // Either failure gives the same spoken message.
            if (!SmartFolder.enabled || AccountStore.accounts.isEmpty()) {
                say("Умная папка выключена в настройках")
            } else enterSmart()
            true
        }
        else -> false
    }
}
