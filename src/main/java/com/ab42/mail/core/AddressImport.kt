/*
 * Turns contact files and the Android phone book into (name, email) pairs, and writes the address
 * book back out as vCard or CSV. read turns raw bytes into text through decode and then hands it
 * to vcard, ldif or csv. decode tries byte-order marks, a zero-byte UTF-16LE check, strict UTF-8
 * and then windows-1251, in that order. The parsers return pairs that may repeat or hold invalid
 * addresses; addToBook filters them with emailRx, drops case-insensitive duplicates within the
 * list and saves AddressBook once. The object keeps no state between calls; AddressBook is the
 * only shared state.
 */
package com.ab42.mail.core

import android.content.Context
import android.provider.ContactsContract
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Импорт контактов в адресную книгу: vCard, LDIF (Mozilla/Thunderbird) и CSV. */
object AddressImport {

    private val emailRx = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

    /** Читает байты файла, автоматически определяя vCard / LDIF / CSV. */
    fun read(bytes: ByteArray, fileName: String): List<Pair<String, String>> {
        val text = decode(bytes)
        // Only the text after the last dot counts; a name without a dot gives an empty extension,
        // leaving the decision to the content checks.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when {
            // The extension is checked before content, so a .vcf file is parsed as vCard even
            // without BEGIN:VCARD, and a vCard marker anywhere in the text wins over LDIF
            // detection.
            ext == "vcf" || ext == "vcard" || text.contains("BEGIN:VCARD", true) -> vcard(text)
            // Matches "dn:" or base64 "dn::" at the start of any line, in any case, because of the
            // multiline flag; everything else, including empty text, goes to csv.
            ext == "ldif" || ext == "ldi" || Regex("(?im)^dn::?").containsMatchIn(text) -> ldif(text)
            else -> csv(text)
        }
    }

    /** Контакты из системной телефонной книги Android (имя, email). */
    fun phoneContacts(ctx: Context): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        val uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
        val proj = arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME)
        // A null cursor leaves the result empty; use closes the cursor even if reading throws.
        // Indexes 0 and 1 follow the order of proj.
        ctx.contentResolver.query(uri, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows without an address are skipped; a missing display name becomes an empty
                // string.
                val addr = c.getString(0) ?: continue
                val name = c.getString(1) ?: ""
                out.add(name to addr)
            }
        }
        return out
    }

    /** Добавляет контакты в книгу. Возвращает (добавлено, уже было). */
    fun addToBook(contacts: List<Pair<String, String>>): Pair<Int, Int> {
        var added = 0; var exists = 0
        val seen = HashSet<String>()
        for ((name, email) in contacts) {
            val e = email.trim().trim('"', '\'', '<', '>', ' ')
            if (!emailRx.matches(e) || !seen.add(e.lowercase())) continue
            // The added/existing split is decided before add runs, and add is called in both
            // cases.
            if (AddressBook.contains(e)) exists++ else added++
            AddressBook.add(name.trim().trim('"', '\'', '<', '>', ' '), e, false)
        }
        // Saved once after the loop, even when nothing was added.
        AddressBook.save()
        return added to exists
    }

    /** Сколько контактов можно импортировать (для отображения до импорта). */
    fun distinctCount(contacts: List<Pair<String, String>>): Int =
        contacts.map { it.second.trim().lowercase() }.filter { emailRx.matches(it) }.toSet().size

    // --- декодирование байтов в строку с автоопределением кодировки ---

    private fun decode(b: ByteArray): String {
        // BOM
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            // A UTF-8 byte-order mark is skipped by starting three bytes in.
            return String(b, 3, b.size - 3, Charsets.UTF_8)
        // FF FE marks little-endian UTF-16 and FE FF big-endian; the mark is left out of the text.
        if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16LE)
        if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16BE)
        // UTF-16LE без BOM (латиница сверстана с нулевыми байтами)
        if (b.size > 4 && b[1] == 0.toByte() && b[3] == 0.toByte()) return String(b, Charsets.UTF_16LE)
        // Пробуем строгий UTF-8 — не пройдёт, если байты не валидны как UTF-8 (значит, cp1251)
        return try {
            // The strict decoder reports malformed sequences instead of substituting, so a
            // windows-1251 file with non-ASCII bytes fails here and takes the catch branch; pure
            // ASCII decodes the same either way.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        } catch (e: CharacterCodingException) {
            String(b, charset("windows-1251"))
        }
    }

    // --- vCard ---

    fun vcard(text: String): List<Pair<String, String>> {
        // A contact is emitted at END as one pair per collected email, so a card with two EMAIL
        // lines yields two pairs with the same name.
        val out = ArrayList<Pair<String, String>>()
        // Развёртываем переносы: строки, начинающиеся с пробела/таба, — продолжение предыдущей.
        val lines = ArrayList<String>()
        // CRLF and lone CR are both normalised to \n before splitting.
        for (ln in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            // A leading space or tab marks a folded continuation; exactly one whitespace character
            // is removed before joining.
            if ((ln.startsWith(" ") || ln.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.size - 1] = lines.last() + ln.substring(1)
            } else {
                // Мягкий перенос quoted-printable: строка кончается на '=' — продолжение.
                if (lines.isNotEmpty() && lines.last().endsWith("=") &&
                    lines.last().contains("QUOTED-PRINTABLE", true)
                ) lines[lines.size - 1] = lines.last().dropLast(1) + ln
                else lines.add(ln)
            }
        }
        // Per-card state, reset at BEGIN and END; emails collected without a closing END are never
        // emitted.
        var name = ""
        var nCompose = ""
        var emails = ArrayList<String>()
        // For EMAIL, every emailRx match in the decoded value is collected rather than the raw
        // value, so text around an address is dropped.
        for (line in lines) {
            // Lines without an unquoted colon are ignored.
            val colon = valueColon(line)
            if (colon < 0) continue
            val head = line.substring(0, colon)
            val params = head.split(';')
            // убираем группу ("item1.EMAIL" -> EMAIL)
            val prop = params[0].substring(params[0].lastIndexOf('.') + 1).uppercase()
            if (prop == "BEGIN") { name = ""; nCompose = ""; emails = ArrayList(); continue }
            if (prop == "END") {
                // FN wins; the name built from N is used only when FN is empty or absent.
                val n = name.ifEmpty { nCompose }
                // FN контакта без имени — сам адрес (так его пишет exportVCard)
                for (em in emails) out.add((if (n == em) "" else n) to em)
                name = ""; nCompose = ""; emails = ArrayList(); continue
            }
            // The value is decoded with the parameters on the property name, e.g.
            // EMAIL;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE.
            val value = decodeValue(line.substring(colon + 1), params)
            when (prop) {
                "FN" -> name = unescape(value).trim()
                "N" -> {
                    // N fields are family;given;additional; they are reordered to given,
                    // additional, family, so "Ivanov;Ivan;Petrovich" gives "Ivan Petrovich
                    // Ivanov", with empty parts skipped.
                    val p = value.split(';')
                    val parts = listOf(p.getOrNull(1), p.getOrNull(2), p.getOrNull(0))
                        .map { unescape(it ?: "").trim() }.filter { it.isNotEmpty() }
                    nCompose = parts.joinToString(" ")
                }
                "EMAIL" -> emailRx.findAll(value).forEach { emails.add(it.value) }
            }
        }
        return out
    }

    /** Индекс ':' разделителя имени и значения — первый вне кавычек. */
    private fun valueColon(line: String): Int {
        // The flag flips on every double quote, so a colon inside a quoted parameter value is
        // passed over; -1 means no unquoted colon.
        var q = false
        for (i in line.indices) {
            val c = line[i]
            if (c == '"') q = !q
            else if (c == ':' && !q) return i
        }
        return -1
    }

    private fun decodeValue(value: String, params: List<String>): String {
        // Parameters are compared whole and case-insensitively, covering both bare and ENCODING=
        // forms.
        val qp = params.any { it.equals("QUOTED-PRINTABLE", true) || it.equals("ENCODING=QUOTED-PRINTABLE", true) }
        val b64 = params.any { it.equals("ENCODING=B", true) || it.equals("ENCODING=BASE64", true) || it.equals("BASE64", true) }
        // substring(8) drops the "CHARSET=" prefix; an unknown or malformed name falls back to
        // UTF-8 through the catch.
        val charsetName = params.firstOrNull { it.startsWith("CHARSET=", true) }?.substring(8)?.trim('"', '\'', '<', '>', ' ')
        val cs = try { if (charsetName != null) charset(charsetName) else Charsets.UTF_8 } catch (e: Exception) { Charsets.UTF_8 }
        // Any decoding failure returns the raw value unchanged.
        return try {
            when {
                qp -> {
                    val out = ByteArrayOutputStream()
                    var i = 0
                    while (i < value.length) {
                        val c = value[i]
                        // An '=' with two hex digits becomes one raw byte (=3D gives 0x3D), and
                        // the bytes are decoded together at the end so multi-byte characters join
                        // up; other characters, including a lone '=', are encoded in the target
                        // charset.
                        if (c == '=' && hex(value, i + 1)) {
                            out.write(value.substring(i + 1, i + 3).toInt(16)); i += 3
                        } else { out.write(c.toString().toByteArray(cs)); i++ }
                    }
                    String(out.toByteArray(), cs)
                }
                // Surrounding whitespace is trimmed before Base64 decoding with Android's DEFAULT
                // flags.
                b64 -> String(Base64.decode(value.trim(), Base64.DEFAULT), cs)
                else -> value
            }
        } catch (e: Exception) { value }
    }

    /**
     * True only when characters exist at both at and at+1 and both are hex digits, so a trailing
     * "=A" stays literal.
     */
    private fun hex(s: String, at: Int) = at + 1 < s.length && isHex(s[at]) && isHex(s[at + 1])
    private fun isHex(c: Char) = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')

    /**
     * Escaped commas and semicolons are restored, and escaped newlines become spaces so names stay
     * on one line.
     */
    private fun unescape(v: String) = v.replace("\\,", ",").replace("\\;", ";")
        .replace("\\n", " ").replace("\\N", " ").replace("\\\\", "\\")

    // --- LDIF ---

    fun ldif(text: String): List<Pair<String, String>> {
        // Records end at blank lines; flush emits one pair per mail value and runs once more after
        // the loop for a last record with no trailing blank line.
        val out = ArrayList<Pair<String, String>>()
        val lines = ArrayList<String>()
        // Only CRLF is normalised; a continuation line starts with one space, which is removed.
        for (ln in text.replace("\r\n", "\n").split('\n')) {
            if (ln.startsWith(" ") && lines.isNotEmpty()) lines[lines.size - 1] += ln.substring(1)
            else lines.add(ln)
        }
        var name = ""; var given = ""; var sn = ""; var emails = ArrayList<String>()
        fun flush() {
            // The name comes from cn or displayname; otherwise givenname and sn are joined, so
            // given "Ivan" with empty sn gives "Ivan", and both empty give an empty name.
            val display = name.ifEmpty { listOf(given, sn).filter { it.isNotEmpty() }.joinToString(" ") }
            for (em in emails) out.add(display to em)
            name = ""; given = ""; sn = ""; emails = ArrayList()
        }
        for (line in lines) {
            // Consecutive blank lines are harmless: flush with no emails emits nothing.
            if (line.isBlank()) { flush(); continue }
            val colon = line.indexOf(':')
            // colon <= 0 skips lines with no colon or an empty key.
            if (colon <= 0) continue
            val key = line.substring(0, colon).lowercase()
            // A double colon marks a base64 value, read as UTF-8; a value that fails to decode
            // skips the whole line.
            val value: String = if (colon + 1 < line.length && line[colon + 1] == ':') {
                try { String(Base64.decode(line.substring(colon + 2).trim(), Base64.DEFAULT), Charsets.UTF_8) }
                catch (e: Exception) { continue }
            } else line.substring(colon + 1).trim()
            // cn always overwrites the name, while displayname fills it only when empty; for cn,
            // givenname and sn a repeated key keeps the last value.
            when (key) {
                "cn" -> name = value
                "displayname" -> if (name.isEmpty()) name = value
                "givenname" -> given = value
                "sn" -> sn = value
                "mail", "mozillasecondemail" -> emailRx.findAll(value).forEach { emails.add(it.value) }
            }
        }
        flush()
        return out
    }

    // --- CSV ---

    private fun isEmailColumn(h: String) =
        (h.contains("mail") || h.contains("почта") || h.contains("\u0430\u0434\u0440\u0435\u0441 \u044d\u043b")) &&
            !h.contains("type") && !h.contains("тип") && !h.contains("label") &&
            !h.contains("display") && !h.contains("отображ")

    /**
     * Without a recognisable header every row is scanned for addresses; with one, names come from
     * named columns and emails from email columns.
     */
    fun csv(text: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        val rows = parseCsv(text)
        if (rows.isEmpty()) return out
        val header = rows[0].map { it.trim().lowercase() }
        // The first row counts as a header if any trimmed, lowercased cell looks like an email or
        // a name column heading.
        val looksHeader = header.any { isEmailColumn(it) || nameKind(it) != NameKind.NONE }
        if (!looksHeader) {
            for (r in rows) {
                // Headerless rows: only the first address found in any cell is taken, the name is
                // the first non-blank cell without '@', and rows with no address are skipped.
                val email = r.firstNotNullOfOrNull { emailRx.find(it)?.value } ?: continue
                val name = r.firstOrNull { it.isNotBlank() && !it.contains('@') } ?: ""
                out.add(name.trim() to email)
            }
            return out
        }
        // заголовок есть — берём колонки E-mail и собираем имя из имеющихся частей
        val emailCols = header.indices.filter { isEmailColumn(header[it]) }
        // csvCol gives -1 when the header lacks that kind, and csvCell then yields an empty
        // string.
        val full = csvCol(header, NameKind.FULL)
        val first = csvCol(header, NameKind.FIRST)
        val middle = csvCol(header, NameKind.MIDDLE)
        val last = csvCol(header, NameKind.LAST)
        val nick = csvCol(header, NameKind.NICK)
        for (r in rows.drop(1)) {
            var name = csvCell(r, full)
            // Name priority is full name, then first, middle and last joined by spaces, then
            // nickname; First=Ivan and Last=Ivanov with no full name give "Ivan Ivanov".
            if (name.isEmpty()) name = listOf(csvCell(r, first), csvCell(r, middle), csvCell(r, last))
                .filter { it.isNotEmpty() }.joinToString(" ")
            if (name.isEmpty()) name = csvCell(r, nick)
            val cells = if (emailCols.isNotEmpty()) emailCols.map { csvCell(r, it) } else r
            for (c in cells) for (m in emailRx.findAll(c)) out.add(name to m.value)
        }
        return out
    }

    private enum class NameKind { NONE, FULL, FIRST, MIDDLE, LAST, NICK }

    /**
     * Matching is exact on the trimmed lowercase heading, so "Name (work)" maps to NONE.
     */
    private fun nameKind(h: String): NameKind = when (h) {
        "имя и фамилия", "полное имя", "имя контакта", "отображаемое имя", "fn",
        "display name", "name", "full name" -> NameKind.FULL
        "first name", "имя", "given name" -> NameKind.FIRST
        "middle name", "additional name", "отчество" -> NameKind.MIDDLE
        "last name", "фамилия", "family name", "surname" -> NameKind.LAST
        "nickname", "nick", "псевдоним" -> NameKind.NICK
        else -> NameKind.NONE
    }

    /**
     * When several headings map to the same kind, the leftmost one is used.
     */
    private fun csvCol(header: List<String>, k: NameKind) =
        header.indexOfFirst { nameKind(it) == k }

    /**
     * Short rows give an empty string instead of an index error.
     */
    private fun csvCell(r: List<String>, i: Int) = if (i in r.indices) r[i].trim() else ""

    /** Парсер CSV с кавычками и авто-определением разделителя (,  ;  таб). */
    private fun parseCsv(text: String): List<List<String>> {
        // The separator is whichever of comma, semicolon and tab occurs most in the first line;
        // maxBy keeps the first of equal counts, so a line with none of them uses comma.
        val first = text.substringBefore('\n')
        val sep = listOf(',', ';', '\t').maxBy { first.count { c -> c == it } }
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, separators and newlines are literal, and a doubled quote adds one
                // quote character.
                quoted -> when {
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> quoted = false
                    else -> cell.append(c)
                }
                // A quote outside quoted mode starts quoting even in the middle of a cell, and the
                // quote itself is not kept.
                c == '"' -> quoted = true
                c == sep -> { row.add(cell.toString()); cell.clear() }
                // A \r before \n is trimmed from the last cell only; rows whose cells are all
                // empty are dropped.
                c == '\n' -> { row.add(cell.toString().trimEnd('\r')); cell.clear()
                    if (row.any { it.isNotEmpty() }) rows.add(row); row = ArrayList() }
                else -> cell.append(c)
            }
            i++
        }
        // Text after the last newline forms a final row under the same empty-row rule.
        row.add(cell.toString().trimEnd('\r'))
        if (row.any { it.isNotEmpty() }) rows.add(row)
        return rows
    }

    // --- Экспорт ---

    /** vCard 3.0 со всеми контактами. */
    fun exportVCard(): String {
        // The last word of the name becomes the family field and the rest the given field, so
        // "Anna Maria Petrova" gives N:Petrova;Anna Maria;;; while a one-word name goes to given
        // only.
        val sb = StringBuilder()
        for (c in AddressBook.contacts) {
            val name = c.name.trim()
            val parts = name.split(' ').filter { it.isNotEmpty() }
            val family = if (parts.size > 1) parts.last() else ""
            val given = if (parts.size > 1) parts.dropLast(1).joinToString(" ") else parts.firstOrNull() ?: ""
            sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            // A nameless contact gets its address as FN; vcard() reads such a card back with an
            // empty name because it compares FN with the email.
            sb.append("FN:").append(escapeVCard(name.ifEmpty { c.email })).append("\r\n")
            sb.append("N:").append(escapeVCard(family)).append(';').append(escapeVCard(given)).append(";;;\r\n")
            sb.append("EMAIL;TYPE=INTERNET:").append(c.email).append("\r\n")
            sb.append("END:VCARD\r\n")
        }
        return sb.toString()
    }

    /**
     * Backslashes are escaped first so the ones added before commas and semicolons are not
     * doubled.
     */
    private fun escapeVCard(v: String) =
        v.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")

    /**
     * Every field is quoted and inner quotes doubled, so separators or quotes in a name survive
     * parsing.
     */
    private fun quoteCsv(v: String) = "\"" + v.replace("\"", "\"\"") + "\""

    /** CSV с колонками Name,E-mail Address и BOM в начале. */
    fun exportCsv(): String {
        // The leading U+FEFF is a byte-order mark that decode strips; on reading back, "name" maps
        // to a full-name column and "e-mail address" passes isEmailColumn.
        val sb = StringBuilder("\uFEFFName,E-mail Address\r\n")
        for (c in AddressBook.contacts) sb.append(quoteCsv(c.name)).append(',').append(quoteCsv(c.email)).append("\r\n")
        return sb.toString()
    }
}
