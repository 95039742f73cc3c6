package com.ab42.mail.core

/** App events that can play a sound; [default] is the built-in asset used when nothing is configured. */
enum class SoundEvent(val title: String, val default: String) {
    /**
     * Constant names are the preference keys in Sounds.value, so renaming one drops the user's
     * stored choice. Defaults must exist under assets sound/.
     */
    NEW_MAIL("Новое письмо", "newmail.mp3"),
    NO_NEW_MAIL("Новых писем нет", "nonewmail.mp3"),
    OPEN("Открытие письма", "open.mp3"),
    CLOSE("Закрытие письма", "close.mp3"),
    DELETE("Удаление письма", "delete.mp3"),
    SPAM("Перемещение в спам", "spam.mp3"),
    MOVE("Перемещение письма в папку", "move.mp3"),
    SEND("Отправка письма", "send.mp3"),
    COMPOSE("Открытие окна нового письма", "compose.mp3"),
    ATTACHMENT("Вложение загружено", "attachment.mp3"),
    REFRESH("Обновление списка писем", "sound_19.mp3"),
    THREAD("Раскрытие и сворачивание цепочки", "sound_3.mp3"),
    RSS("Новая запись в RSS-ленте", "Message05.mp3"),
    ERROR("Ошибка", "error.mp3"),
    START("Запуск приложения", "start.mp3")
}
