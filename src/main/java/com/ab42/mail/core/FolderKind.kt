package com.ab42.mail.core

/** Вид папки: особые папки ящика (по одной каждого вида) и все остальные — OTHER. */
enum class FolderKind {
    // Порядок объявления — порядок папок в списках, как в меню умной папки: «Входящие» первыми.
    INBOX, JUNK, SENT, DRAFTS, TRASH, ARCHIVE, OTHER;

    /** Sort key of folder lists: the declaration order above. */
    val order: Int get() = ordinal
}
