/*
 * Decrypts a Base64 message with AES-GCM and returns the plaintext as UTF-8. The AES key is
 * derived from the password and the salt carried in the message, using PBKDF2 with HMAC-SHA256.
 */
package app.crypto

import android.os.Build
import androidx.annotation.RequiresApi

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class AesGcmDecryptor {
    private val utf8Charset = StandardCharsets.UTF_8

    @RequiresApi(Build.VERSION_CODES.O)
    fun decrypt(password: String, cipherMessage: String): String {
        // Message layout: 12-byte IV, 16-byte salt, then the ciphertext
        var byteBuffer = ByteBuffer.wrap(Base64.getDecoder().decode(cipherMessage.toByteArray(utf8Charset)))
        val iv = ByteArray(12)
        // Each get copies bytes and advances the position, so the reads must follow the layout. A
        // message under 28 bytes throws BufferUnderflowException.
        byteBuffer[iv]
        val salt = ByteArray(16)
        byteBuffer[salt]
        val cipherText = ByteArray(byteBuffer.remaining())
        byteBuffer[cipherText]
        val secretKeySpec = SecretKeySpec(
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                PBEKeySpec(
                    password.toCharArray(),
                    salt,
                    65536,
                    256
                )
            ).encoded, "AES"
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // GCM checks the 128-bit tag at the end of cipherText. A wrong password or an altered
        // message makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(cipherText), utf8Charset)
    }
}
