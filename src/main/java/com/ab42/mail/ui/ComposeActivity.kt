package com.ab42.mail.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.ab42.mail.core.Account
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.AddressBook
import com.ab42.mail.core.Contact
import com.ab42.mail.core.Format
import com.ab42.mail.core.Log
import com.ab42.mail.core.MailCache
import com.ab42.mail.core.MessageContent
import com.ab42.mail.core.Prefs
import com.ab42.mail.core.Smileys
import com.ab42.mail.core.SoundEvent
import com.ab42.mail.core.Sounds
import com.ab42.mail.core.TemplateStore
import com.ab42.mail.mail.MailClient
import com.ab42.mail.mail.OutMessage
import com.ab42.mail.work.FilesProvider
import java.io.File
import javax.mail.Flags

/**
 * Окно нового письма. Extras: "account", "to", "mode" (0 new, 1 reply, 2 reply all, 3 forward,
 * 4 draft), "folder" and "uid" of the original or the draft, "quote" for replies (0 none, 1 the
 * whole text, 2 the paragraphs the user picks).
 */
class ComposeActivity : BaseActivity() {
    companion object { private const val REQ_ATTACH = 20 }

    private lateinit var acc: Account
    private var mode = 0
    private var folder = ""
    private var uid = 0L
    /** Threading headers, draft UID and attachments; the fields are copied in when sending. */
    private val out = OutMessage()

    private lateinit var to: EditText
    private lateinit var cc: EditText
    private lateinit var bcc: EditText
    private lateinit var subject: EditText
    private lateinit var body: EditText
    private lateinit var copy: CheckBox
    private lateinit var attachBox: LinearLayout
    /** Поле адресов, в которое вставляются адреса из книги: последнее, где был фокус. */
    private lateinit var addrField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val a = AccountStore.find(intent.getStringExtra("account")) ?: AccountStore.current
        if (a == null) { toast("Сначала добавьте почту"); finish(); return }
        acc = a
        mode = intent.getIntExtra("mode", 0)
        folder = intent.getStringExtra("folder") ?: "INBOX"
        uid = intent.getLongExtra("uid", 0L)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val title = listOf("Новое письмо", "Ответ", "Ответ всем", "Пересылка", "Черновик").getOrElse(mode) { "Новое письмо" }
        topBar(root, title, button("Назад") { finish() }, button("Отправить", primary = true) { send() })
        val box = vertical()
        box.addView(text("Отправитель: ${acc.title}").apply { isFocusable = true })
        val addr = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        to = field(box, "Кому", intent.getStringExtra("to").orEmpty(), addr, hint = "адреса через запятую")
        cc = field(box, "Копия", "", addr)
        bcc = field(box, "Скрытая копия", "", addr)
        addrField = to
        for (f in listOf(to, cc, bcc)) f.setOnFocusChangeListener { v, has -> if (has) addrField = v as EditText }
        subject = field(box, "Тема", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        body = field(box, "Текст письма", if (mode == 0) signature() else "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, lines = 8)
        copy = checkbox(box, "Отправить копию себе", false)
        attachBox = vertical().apply { setPadding(0, 0, 0, 0) }
        box.addView(attachBox)
        root.addView(scroll(box), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(buttonGrid(listOf(
            button("Черновик", hint = "Сохранить в черновики", compact = true) { saveDraft() },
            button("Вложить", hint = "Вложить файлы", compact = true) { pickFiles() },
            button("Адреса", hint = "Адрес из адресной книги", compact = true) { pickContact() },
            button("Шаблон", hint = "Вставить шаблон", compact = true) { pickTemplate() },
            button("Смайлик", hint = "Вставить смайлик", compact = true) { pickSmiley() }
        )), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
        Sounds.play(SoundEvent.COMPOSE)
        if (mode in 1..4) load()
    }

    /** Подпись ящика отделяется строкой «-- », как в VoiceProvider. */
    private fun signature() = if (acc.signature.isBlank()) "" else "\n\n-- \n${acc.signature}"

    /** Исходное письмо или черновик: из кэша, иначе с сервера; для пересылки и черновика — с вложениями. */
    private fun load() {
        say("Загрузка письма")
        bg({
            val c = MailCache.content(acc.id, folder, uid) ?: MailClient.content(acc, folder, uid, false)
            c to if (mode < 3) emptyList() else c.attachments.map { att ->
                att.localPath.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.exists() }
                    ?: MailClient.downloadAttachment(acc, folder, uid, att)
            }
        }) { (c, files) ->
            files.forEach { out.attachments.add(FilesProvider.uriFor(this, it)) }
            showAttachments()
            when (mode) {
                1, 2 -> reply(c)
                3 -> {
                    subject.setText(prefixed("Fwd: ", c.subject))
                    body.setText(signature() + "\n\n-------- Пересылаемое письмо --------\nОт: ${c.from}\n" +
                        "Дата: ${Format.fullDate(c.date)}\nТема: ${c.subject}\nКому: ${c.to}\n" +
                        (if (c.cc.isBlank()) "" else "Копия: ${c.cc}\n") + "\n" + c.text)
                    body.setSelection(0)
                }
                else -> {
                    to.setText(c.to); cc.setText(c.cc); subject.setText(c.subject); body.setText(c.text)
                    out.draftUid = uid
                    out.references = c.references
                    // Ответ, сохранённый черновиком: его In-Reply-To — последний идентификатор в References.
                    out.inReplyTo = c.references.trim().split(Regex("\\s+")).last()
                }
            }
            say("Письмо загружено")
        }
    }

    private fun prefixed(p: String, s: String) = if (s.startsWith(p.trim(), true)) s else p + s

    private fun reply(c: MessageContent) {
        to.setText(c.replyTo.ifBlank { c.from })
        if (mode == 2) {
            // Остальные адресаты исходного письма, кроме своего адреса и уже указанных в «Кому».
            val seen = (AddressBook.parse(to.text.toString()).map { it.second } + acc.email)
                .map { it.lowercase() }.toHashSet()
            cc.setText(AddressBook.parse("${c.to}, ${c.cc}").filter { seen.add(it.second.lowercase()) }
                .joinToString(", ") { Contact(it.first, it.second).getFormatted() })
        }
        subject.setText(prefixed("Re: ", c.subject))
        out.inReplyTo = c.messageId
        out.references = "${c.references} ${c.messageId}".trim()
        when (intent.getIntExtra("quote", 0)) {
            1 -> quote(c, c.text)
            2 -> {
                val paras = c.text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
                val sel = BooleanArray(paras.size)
                dialog("Какие абзацы цитировать")
                    .setMultiChoiceItems(paras.toTypedArray(), sel) { _, i, on -> sel[i] = on }
                    .setPositiveButton("Цитировать") { _, _ ->
                        quote(c, paras.filterIndexed { i, _ -> sel[i] }.joinToString("\n\n"))
                    }
                    .setNegativeButton("Без цитаты") { _, _ -> quote(c, "") }
                    .show()
            }
            else -> quote(c, "")
        }
    }

    /** Ответ (с подписью) над цитатой или под ней, по Prefs.replyAboveQuote; курсор — на месте ответа. */
    private fun quote(c: MessageContent, part: String) {
        val q = if (part.isBlank()) "" else "${Format.fullDate(c.date)}, ${c.from} пишет:\n" +
            part.lines().joinToString("\n") { "> $it" }
        val above = q.isEmpty() || Prefs.replyAboveQuote
        body.setText(if (q.isEmpty()) signature() else if (above) "${signature()}\n\n$q" else "$q\n\n${signature()}")
        body.setSelection(if (above) 0 else q.length + 2)
    }

    /** Поля экрана в OutMessage; null и сообщение, если нет получателя. */
    private fun collect(needTo: Boolean): OutMessage? {
        if (needTo && to.text.isBlank()) {
            toast("Не указан получатель. Введите адрес в поле «Кому»")
            to.requestFocus()
            return null
        }
        out.to = to.text.toString().trim()
        out.cc = cc.text.toString().trim()
        out.bcc = bcc.text.toString().trim()
        out.subject = subject.text.toString().trim()
        out.text = body.text.toString()
        out.copyToSelf = copy.isChecked
        return out
    }

    private fun send() {
        val m = collect(true) ?: return
        say("Отправка")
        bg({
            MailClient.send(this, acc, m)
            // Письмо уже ушло: неудачная пометка «отвечено» только записывается в журнал.
            if (mode == 1 || mode == 2) try {
                MailClient.setFlag(acc, folder, listOf(uid), Flags.Flag.ANSWERED, true)
                MessageOps.updateCache(acc, folder) { l -> l.find { it.uid == uid }?.answered = true }
            } catch (e: Exception) { Log.error("Пометка «отвечено»", e) }
            if (mode == 4) MessageOps.removeFromCache(acc, folder, listOf(uid))
        }) {
            Sounds.play(SoundEvent.SEND)
            if (Prefs.collectAddresses) AddressBook.addFromList("${m.to}, ${m.cc}, ${m.bcc}")
            toast("Письмо отправлено")
            finish()
        }
    }

    private fun saveDraft() {
        val m = collect(false) ?: return
        bg({
            MailClient.saveDraft(this, acc, m)
            if (mode == 4) MessageOps.removeFromCache(acc, folder, listOf(uid))
        }) { toast("Черновик сохранён"); finish() }
    }

    private fun pickFiles() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try { startActivityForResult(i, REQ_ATTACH) } catch (e: Exception) { toast("Не удалось открыть выбор файла") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_ATTACH || resultCode != RESULT_OK || data == null) return
        // Несколько файлов приходят в clipData, один — в data.
        val clip = data.clipData
        val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        out.attachments.addAll(uris)
        showAttachments()
        say("Файлов вложено: ${uris.size}")
    }

    private fun showAttachments() {
        attachBox.removeAllViews()
        if (out.attachments.isEmpty()) return
        attachBox.addView(text("Вложения: ${out.attachments.size}", heading = true))
        for (u in out.attachments.toList()) {
            val name = MailClient.attachName(this, u)
            attachBox.addView(button("Вложение: $name", hint = "Вложение: $name. Нажмите, чтобы убрать") {
                out.attachments.remove(u)
                showAttachments()
                say("Вложение убрано: $name")
            }, fullWidth())
        }
    }

    private fun pickContact() {
        if (AddressBook.contacts.isEmpty()) return toast("Адресная книга пуста")
        actions("Адресная книга", AddressBook.contacts.map { c ->
            c.toString() to {
                val f = addrField
                val cur = f.text.toString().trim().trimEnd(',')
                f.setText(if (cur.isEmpty()) c.getFormatted() else "$cur, ${c.getFormatted()}")
                say("Адрес добавлен: ${c.email}")
            }
        })
    }

    private fun pickTemplate() {
        val all = TemplateStore.templates
        if (all.isEmpty()) return toast("Шаблонов нет. Их создают в меню «Ещё», пункт «Создать шаблон»")
        actions("Вставить шаблон", all.map { t ->
            t.name to {
                val cur = body.text.toString()
                body.setText(if (cur.isEmpty()) t.text else if (t.atStart) "${t.text}\n$cur" else "$cur\n${t.text}")
                say("Шаблон вставлен: ${t.name}")
            }
        })
    }

    private fun pickSmiley() = actions("Вставить смайлик", Smileys.all.map { (s, name) ->
        name to {
            body.text.insert(body.selectionStart.coerceAtLeast(0), s)
            say("Смайлик вставлен: $name")
        }
    })
}
