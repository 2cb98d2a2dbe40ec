/*
 * Checks that RsaSigner signatures verify only for the text that was signed, and that
 * AesGcmDecryptor reads a payload built as IV, then salt, then AES-GCM output and rejects a wrong
 * password.
 */
package app.crypto

import app.card.RsaSigner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class CryptoTest {
    @Test
    fun signatureVerifiesWithTheMatchingPublicKeyOnly() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // Goes through parsePrivateKey in the form it expects: Base64 of the PKCS#8 encoding that
        // the JDK gives for an RSA private key.
        val privateKey = RsaSigner.parsePrivateKey(Base64.getEncoder().encodeToString(keys.private.encoded))
        val signature = RsaSigner.sign("MRC0001ORD-11500.00KES", privateKey)
        fun verifies(data: String) = Signature.getInstance("SHA256withRSA").run {
            initVerify(keys.public)
            update(data.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
        assertTrue(verifies("MRC0001ORD-11500.00KES"))
        // One changed digit in the amount must fail verification.
        assertFalse(verifies("MRC0001ORD-11500.01KES"))
    }

    private fun encrypt(password: String, plain: String): String {
        // The 12-byte IV and 16-byte salt come first, in that order, before the ciphertext and its
        // 128-bit tag, so a reader splits at bytes 12 and 28.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 65536, 256)).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + salt + cipher.doFinal(plain.toByteArray()))
    }

    @Test
    fun decryptsThePayloadLayoutAndRefusesAWrongPassword() {
        val payload = encrypt("k3y", """{"charge":"30.00"}""")
        assertEquals("""{"charge":"30.00"}""", AesGcmDecryptor().decrypt("k3y", payload))
        // A different password derives a different key, so the GCM tag check fails.
        try {
            AesGcmDecryptor().decrypt("other", payload)
            // AssertionError is not caught below, so a successful decryption fails the test.
            throw AssertionError("a wrong password decrypted")
        } catch (expected: AEADBadTagException) {
        }
    }
}
