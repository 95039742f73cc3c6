/*
 * Handles the smart folder's actions menu, its place among the mailboxes and the address book
 * import in the main screen. The smartMenu method builds pairs of a label and an action, and shows
 * them through actions. Each action changes shared SmartFolder state and then reports the change
 * through smartChanged or say. Import either opens the system file picker with request code 50 or
 * reads phone contacts. Reading contacts needs the READ_CONTACTS permission, which is requested
 * with code 60 when it is missing.
 */
package com.ab42.mail.ui

import android.content.Intent
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressImport
import com.ab42.mail.core.SmartFolder
import com.ab42.mail.core.SmartRef
import javax.mail.Flags

class MainActivity : BaseActivity() {
    /** Что показывает умная папка сейчас. */
    private var smartItems: List<SmartRef> = emptyList()

    // ---- умная папка, импорт контактов, меню ----

    private fun multiChoice(title: String, options: List<String>, checked: BooleanArray,
                            done: (BooleanArray) -> Unit) {
        // The caller's checked array is changed in place as boxes are ticked, and done receives
        // that same array. Callers therefore read their own sel after "Готово", while "Отмена"
        // never calls done.
        dialog(title).setMultiChoiceItems(options.toTypedArray(), checked) { _, i, v ->
            checked[i] = v
        }.setPositiveButton("Готово") { _, _ -> done(checked) }.setNegativeButton("Отмена", null).show()
    }

    /** Двигает умную папку вверх или вниз в одном линейном списке вместе с ящиками почты. */
    private fun moveSmart(delta: Int) {
        // The smart folder and count mailboxes share one list of count + 1 slots, so valid targets
        // run from 0 to count. For example, with 2 mailboxes and index 2, a step of +1 gives 3 > 2
        // and is refused. With index 1, a step of -1 gives 0 and reports place 1 of 3.
        val target = SmartFolder.index + delta
        val count = AccountStore.accounts.size
        if (target < 0) {
            say("Умная папка уже первая в списке почты"); return
        }
        if (target > count) {
            say("Умная папка уже последняя в списке почты"); return
        }
        SmartFolder.position = target
        say((if (delta < 0) "Перемещена выше" else "Перемещена ниже") +
            ". Место в списке почты: " + (target + 1) + " из " + (count + 1))
    }

    private fun smartMenu() {
        // Labels are built each time the menu opens, so they show the current mode, period, folder
        // kinds and toggle states.
        val pairs = buildList {
            add("Обновить умную папку" to { refreshSmart(true) })
            add("Отметить все письма прочитанными" to {
                // Only unread messages are passed, so ones already read are not flagged again. An
                // empty list is passed when everything is read.
                smartFlag(smartItems.filter { !it.m.seen }, Flags.Flag.SEEN, true)
            })
            add("Какие письма: " + SmartFolder.modeTitle.lowercase() to {
                val m = SmartFolder.modes
                choose("Какие письма показывать", m.map { it.second },
                    m.indexOfFirst { it.first == SmartFolder.mode }) {
                    SmartFolder.mode = m[it].first; smartChanged("Показываются: " + m[it].second.lowercase())
                }
            })
            add("Срок: " + SmartFolder.periodTitle.lowercase() to {
                val p = SmartFolder.periods
                choose("За какой срок", p.map { it.second },
                    p.indexOfFirst { it.first == SmartFolder.days }) {
                    SmartFolder.days = p[it].first; smartChanged(p[it].second)
                }
            })
            add("Из каких папок: " + SmartFolder.kindsTitle to {
                val rows = SmartFolder.kinds
                // Boxes start ticked for the folder kinds the smart folder already includes.
                val sel = BooleanArray(rows.size) { SmartFolder.includes(rows[it].first) }
                multiChoice("Из каких папок", rows.map { it.second }, sel) {
                    // Every row is written back, not only the ones the user changed.
                    rows.forEachIndexed { i, r -> SmartFolder.setKind(r.first, sel[i]) }
                    smartChanged("Папки: " + SmartFolder.kindsTitle)
                }
            })
            // Mailbox selection is offered only when more than one mailbox exists.
            if (AccountStore.accounts.size > 1) add("Из каких ящиков" to {
                // The copied list keeps sel indexes matched to the same accounts while the dialog
                // is open.
                val accounts = AccountStore.accounts.toList()
                val sel = BooleanArray(accounts.size) { SmartFolder.includesAccount(accounts[it]) }
                multiChoice("Из каких ящиков", accounts.map { it.title }, sel) {
                    accounts.forEachIndexed { i, a -> SmartFolder.setAccount(a, sel[i]) }
                    smartChanged("Ящики выбраны")
                }
            })
            // Два противоположных переключателя. Показываем только то действие, которое сейчас
            // применимо: если значение уже включено, повторная кнопка ничего не изменит.
            add((if (SmartFolder.attachmentsOnly) "Показывать письма без вложений"
                else "Только письма с вложениями") to {
                // Each toggle flips the current value, and the reported text follows the new
                // value.
                SmartFolder.attachmentsOnly = !SmartFolder.attachmentsOnly
                smartChanged(if (SmartFolder.attachmentsOnly) "Только письма с вложениями"
                    else "Показываются и письма без вложений")
            })
            add((if (SmartFolder.fromBookOnly) "Письма от всех отправителей"
                else "Только от отправителей из адресной книги") to {
                SmartFolder.fromBookOnly = !SmartFolder.fromBookOnly
                smartChanged(
                    if (SmartFolder.fromBookOnly) "Только письма от отправителей из адресной книги"
                    else "Письма от всех отправителей"
                )
            })
            add("Переместить выше в списке почты" to { moveSmart(-1) })
            add("Переместить ниже в списке почты" to { moveSmart(1) })
            add("Переименовать" to {
                // render is called after the title is set, so the list shows the new name.
                input("Название умной папки", "Название", SmartFolder.title) { n ->
                    SmartFolder.title = n; render(); say("Умная папка переименована: " + SmartFolder.title)
                }
            })
            add("Настройки умной папки" to {
                // The "page" extra with value "smart" selects the settings section that is opened.
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java).putExtra("page", "smart"))
            })
            add("Скрыть умную папку" to {
                // The folder is disabled before leaveSmart runs, so the screen moves away from a
                // folder that is now hidden.
                SmartFolder.enabled = false; leaveSmart()
                say("Умная папка скрыта. Включить её снова можно в настройках, раздел «Умная папка»")
            })
        }
        actions(SmartFolder.title, pairs)
    }

    // ---- импорт адресной книги: файлом vCard/CSV/LDIF или из телефонных контактов ----

    private fun importAddresses() {
        actions("Импорт адресной книги", listOf(
            "Из файла vCard, CSV или LDIF (Outlook, Thunderbird, The Bat!, Gmail, Яндекс, Mail.ru и другие)" to {
                // Any MIME type is allowed because vCard, CSV and LDIF files carry varied types.
                // The picked document returns through onActivityResult with request code 50.
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                // The catch shows a toast when no app can handle the open-document request.
                try { startActivityForResult(i, 50) } catch (e: Exception) {
                    toast("Не удалось открыть выбор файла")
                }
            },
            "Из контактов телефона" to {
                // With permission already granted, contacts are read at once. Otherwise the answer
                // arrives in onRequestPermissionsResult with request code 60.
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    importPhoneContacts()
                } else
                    requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), 60)
            }
        ))
    }

    private fun importPhoneContacts() {
        // контакты читаются в фоне, найденные адреса показываются на подтверждение
        bg({ AddressImport.phoneContacts(this) }) { confirmImport(it) }
    }
}
