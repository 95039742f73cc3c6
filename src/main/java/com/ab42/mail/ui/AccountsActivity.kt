/*
 * Lists the mailbox accounts from AccountStore as ListScreen rows, and both tap and long press
 * open one action menu per account. Every action changes the stored accounts, saves them, updates
 * push and then refreshes the rows. Click indexes are matched to AccountStore.accounts by
 * position, so rows must keep that list's order.
 */
package com.ab42.mail.ui

import android.content.Intent

import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Colors
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.SenderFolders
import com.ab42.mail.mail.MailClient
import com.ab42.mail.work.CheckJobService
import com.ab42.mail.work.PushService

/** Список подключённых почтовых ящиков */
class AccountsActivity : ListScreen() {
    override val screenTitle = "Аккаунты"
    override val addLabel = "Добавить новый аккаунт"

    override fun rows(): List<Row> {
        val list = AccountStore.accounts
        return if (list.isEmpty()) {
            // This placeholder is index 0 of an empty account list, so clicking it finds no
            // account in onLongClick and does nothing.
            listOf(Row("Аккаунтов пока нет", color = Colors.text))
        } else list.map {
            val state = if (it.enabled) "" else ", проверка выключена"
            Row(
                text = "${it.title}$state",
                detail = "${it.title}$state. Удерживайте, чтобы настроить или удалить",
                color = Colors.account
            )
        }
    }

    override fun onAdd() {
        startActivity(Intent(this, AccountEditActivity::class.java))
    }

    override fun onClick(index: Int) = onLongClick(index)

    override fun onLongClick(index: Int) {
        // getOrNull protects against a stale index after a deletion or against the placeholder
        // row.
        val a = AccountStore.accounts.getOrNull(index) ?: return
        actions(a.title, listOf("Настроить" to {
            startActivity(Intent(this, AccountEditActivity::class.java).putExtra(AccountEditActivity.EXTRA_ID, a.id))
        }, (if (a.enabled) "Не проверять этот ящик" else "Проверять этот ящик") to {
            // The flag is flipped on the shared account object, then saved and passed to
            // PushService before the rows are redrawn.
            a.enabled = !a.enabled
            AccountStore.save()
            PushService.apply(this, true)
            refresh()
            say(if (a.enabled) "Проверка ящика включена" else "Проверка ящика выключена")
        }, "Удалить" to {
            confirm("Удалить почту ${a.title} из приложения? Письма на сервере останутся.", "Удалить") {
                // The account is removed and saved first, then its cache, sender folders, push and
                // connection are cleared.
                AccountStore.accounts.remove(a)
                AccountStore.save()
                MailCache.deleteAccount(a.id)
                SenderFolders.forgetAccount(a.id)
                PushService.apply(this, true)
                MailClient.disconnect(a)
                // If the deleted account was the current one, the current account falls back to
                // the first one left, or to an empty id when none remain.
                if (Prefs.currentAccountId == a.id) Prefs.currentAccountId =
                    AccountStore.accounts.firstOrNull()?.id.orEmpty()
                // The background check is rescheduled because the set of accounts has changed.
                CheckJobService.schedule(this)
                refresh()
                say("Почта удалена")
            }
        }))
    }
}
