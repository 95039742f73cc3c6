/*
 * Channel encryption levels, each with a display title.
 */
package com.ab42.mail.core

/** Уровень шифрования канала. */
enum class Security(val title: String) {
    SSL("SSL/TLS"), STARTTLS("STARTTLS"), NONE("Без шифрования");
    /**
     * Null or unknown names yield SSL.
     */
    companion object { fun of(name: String?) = entries.find { it.name == name } ?: SSL }
}
