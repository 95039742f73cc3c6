package com.ab42.mail.core

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование паролей ящиков (Account.password): AES-GCM со случайным ключом.
 * The key is made on first use and kept in its own private preferences file "crypto", never in
 * "settings", which Prefs.exportJson exports whole. Data is Base64 of a 12-byte IV followed by the
 * ciphertext with its tag.
 */
object Crypto {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) { sp = ctx.getSharedPreferences("crypto", Context.MODE_PRIVATE) }

    @Synchronized
    private fun key(): SecretKey {
        sp.getString("key", null)?.let { return SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
        val k = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // commit, not apply: the key must be on disk before any password encrypted with it is saved.
        sp.edit().putString("key", Base64.getEncoder().encodeToString(k.encoded)).commit()
        return k
    }

    fun encrypt(text: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + c.doFinal(text.toByteArray()))
    }

    /** Empty data gives "", and so does data that fails to decrypt (other key, damaged text). */
    fun decrypt(data: String): String {
        if (data.isEmpty()) return ""
        return try {
            val b = Base64.getDecoder().decode(data)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, b, 0, 12))
            String(c.doFinal(b, 12, b.size - 12))
        } catch (e: Exception) {
            Log.error("Расшифровка пароля", e); ""
        }
    }
}
