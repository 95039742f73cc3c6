/*
 * Turns an email address into server settings. A fixed list holds the known services with their
 * domains, hosts, ports and security. A picker list puts the service names between an automatic
 * entry and a manual entry. Presets can be found by name or by the address domain, and when
 * nothing matches, a guess builds imap./smtp. host names from the domain.
 */
package com.ab42.mail.core

object Providers {
    const val AUTO = "Автоопределение"
    const val MANUAL = "Другой (ввести вручную)"

    val all = listOf(
        Preset("Яндекс",
               listOf("yandex.ru", "ya.ru", "yandex.com", "yandex.by", "yandex.kz", "yandex.ua", "narod.ru"),
               "imap.yandex.ru", 993, Security.SSL, "smtp.yandex.ru", 465, Security.SSL, true,
               "https://id.yandex.ru/security/app-passwords"),
        Preset("Рамблер",
               listOf("rambler.ru", "lenta.ru", "autorambler.ru", "myrambler.ru", "ro.ru", "rambler.ua"),
               "imap.rambler.ru", 993, Security.SSL, "smtp.rambler.ru", 465, Security.SSL, true,
               "https://mail.rambler.ru/settings/mailapps"),
        Preset("Mail.ru",
               listOf("mail.ru", "inbox.ru", "list.ru", "bk.ru", "internet.ru", "mail.ua"),
               "imap.mail.ru", 993, Security.SSL, "smtp.mail.ru", 465, Security.SSL, true,
               "https://account.mail.ru/user/2-step-auth/passwords"),
        Preset("Gmail",
               listOf("gmail.com", "googlemail.com"),
               "imap.gmail.com", 993, Security.SSL, "smtp.gmail.com", 465, Security.SSL, false,
               "https://myaccount.google.com/apppasswords"),
    )

    /**
     * The list starts with AUTO, then the four service names in order, then MANUAL, which makes
     * six entries.
     */
    val choices = listOf(AUTO) + all.map { it.name } + MANUAL

    fun byName(name: String) = all.firstOrNull { it.name == name }

    fun detect(email: String): Preset? {
        val domain = email.substringAfterLast('@', "").trim().lowercase()
        if (domain.isEmpty()) return null
        return all.firstOrNull { domain in it.domains }
    }

    /** «Другой» — из домена подставляем типовую схему imap.домен / smtp.домен */
    fun guess(email: String): Preset {
        val domain = email.substringAfterLast('@', "example.com").trim().lowercase()
        return Preset(MANUAL, listOf(domain),
            "imap.$domain", 993, Security.SSL, "smtp.$domain", 465, Security.SSL, true)
    }
}
