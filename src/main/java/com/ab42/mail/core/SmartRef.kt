package com.ab42.mail.core

// Ссылка на письмо в умной папке — аккаунт и папка, откуда оно взято
class SmartRef(val acc: Account, val folder: FolderInfo, val m: MessageInfo) {
    /**
     * Same format as the sticky keys passed to items().
     */
    val key: String get() = SmartFolder.key(acc.id, folder.fullName, m.uid)
}
