/*
 * Edits one template, or creates a new one when the id extra does not match any stored template.
 * The name, text and insert position are copied into the template only when Save is pressed. An
 * existing template is changed in place, while a new one is appended to TemplateStore.templates
 * before the store is saved.
 */
package com.ab42.mail.ui

import android.os.Bundle
import android.text.InputType
import com.ab42.mail.core.Template
import com.ab42.mail.core.TemplateStore

class TemplateEditActivity : BaseActivity() {

    companion object {
        const val EXTRA_ID = "id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or an unknown id leaves existing null, which switches the screen to
        // create mode.
        val existing = TemplateStore.templates.find { it.id == intent.getStringExtra(EXTRA_ID) }
        val t = existing ?: Template()
        val body = simpleScreen(if (existing == null) "Новый шаблон" else "Шаблон ${t.name}")

        val name = field(body, "Имя шаблона", t.name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val text = field(body, "Текст шаблона", t.text,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, lines = 6)
        var atStart = t.atStart
        // Spinner position 0 means insert at the start and 1 means the end. The choice is kept
        // locally until Save.
        spinner(body, "Куда вставлять шаблон", listOf("В начало сообщения", "В конец сообщения"),
            if (t.atStart) 0 else 1) { atStart = it == 0 }

        body.addView(button("Сохранить") {
            // A blank name is rejected before any field of t is changed, so Cancel or a failed
            // Save leaves the template untouched.
            if (name.text.isBlank()) return@button toast("Введите имя шаблона")
            t.name = name.text.toString().trim()
            t.text = text.text.toString()
            t.atStart = atStart
            // Only a new template is added, which prevents an edited one from appearing twice.
            if (existing == null) TemplateStore.templates.add(t)
            TemplateStore.save()
            toast("Шаблон сохранён")
            finish()
        }, fullWidth())
        body.addView(button("Отмена") { finish() }, fullWidth())
    }
}
