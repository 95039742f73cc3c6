package com.ab42.mail.core

/** Готовые настройки почтового сервиса. */
class Preset(
    val name: String,
    val domains: List<String>,
    val imapHost: String, val imapPort: Int, val imapSecurity: Security,
    val smtpHost: String, val smtpPort: Int, val smtpSecurity: Security,
    val saveSentCopy: Boolean,
    /** где взять пароль приложения */
    val passwordPage: String = ""
)
