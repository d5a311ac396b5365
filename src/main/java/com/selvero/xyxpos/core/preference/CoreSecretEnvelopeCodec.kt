/*
 * Turns a string into a versioned text envelope and back, using a hybrid scheme. Each encryption
 * draws 48 random bytes: the first 16 are an AES-128 key for AES-CBC with a random 16-byte IV, and
 * the last 32 are an HMAC-SHA256 key. The RSA public key wraps all 48 bytes. The tag covers the
 * version label, the storage key, the IV and the ciphertext, so an envelope stored under another
 * key fails verification. decrypt parses the envelope, unwraps the key bytes, checks the tag
 * before decrypting, and zeroes the key bytes and plaintext bytes before it returns.
 */
package com.selvero.xyxpos.core.preference

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

internal object CoreSecretEnvelopeCodec {
    /** Envelope layout: "v1:rsaWrappedKeys:iv:ciphertext:hmac", every part hex-encoded. */
    fun encrypt(
        value: String,
        storageKey: String,
        key: PublicKey,
        random: SecureRandom = SecureRandom()
    ): String {
        // 48 bytes = 16 for the AES key + 32 for the HMAC key.
        val keyMaterial = ByteArray(48)
        random.nextBytes(keyMaterial)
        try {
            val iv = ByteArray(16)
            random.nextBytes(iv)
            val aesKey = SecretKeySpec(
                keyMaterial.copyOfRange(0, 16),
                "AES"
            )
            val macKey = SecretKeySpec(
                keyMaterial.copyOfRange(16, keyMaterial.size),
                "HmacSHA256"
            )
            val ciphertext = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
                doFinal(value.toByteArray(Charsets.UTF_8))
            }
            val encryptedKeys = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.ENCRYPT_MODE, key)
                doFinal(keyMaterial)
            }
            val authenticationTag = hmac(
                key = macKey,
                storageKey = storageKey,
                initializationVector = iv,
                ciphertext = ciphertext
            )
            return listOf(
                "v1",
                encryptedKeys.toHex(),
                iv.toHex(),
                ciphertext.toHex(),
                authenticationTag.toHex()
            ).joinToString(":")
        } finally {
            // The finally block wipes the key bytes even when a cipher call throws.
            keyMaterial.fill(0)
        }
    }

    fun decrypt(envelope: String, storageKey: String, key: PrivateKey): String {
        // Hex text never contains ':', so a well-formed envelope splits into exactly five parts.
        val segments = envelope.split(':')
        require(
            segments.size == 5 &&
                segments[0] == "v1"
        ) { "秘密信封格式无效" }
        val encryptedKeys = segments[1].hexToBytes()
        val iv = segments[2].hexToBytes()
        val ciphertext = segments[3].hexToBytes()
        val authenticationTag = segments[4].hexToBytes()
        require(iv.size == 16) { "秘密信封 IV 无效" }

        val keyMaterial = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, key)
            doFinal(encryptedKeys)
        }
        try {
            // A size of 48 guarantees the 16/32 split below; any other size throws
            // IllegalArgumentException.
            require(
                keyMaterial.size ==
                    48
            ) { "秘密信封密钥无效" }
            val aesKey = SecretKeySpec(
                keyMaterial.copyOfRange(
                    0,
                    16
                ),
                "AES"
            )
            val macKey = SecretKeySpec(
                keyMaterial.copyOfRange(
                    16,
                    keyMaterial.size
                ),
                "HmacSHA256"
            )
            val expectedTag = hmac(
                key = macKey,
                storageKey = storageKey,
                initializationVector = iv,
                ciphertext = ciphertext
            )
            // The tag is checked before AES decryption, so altered ciphertext never reaches the
            // padding check. MessageDigest.isEqual compares without exiting early, and a tag of a
            // different length fails.
            require(
                MessageDigest.isEqual(
                    expectedTag,
                    authenticationTag
                )
            ) { "秘密信封完整性校验失败" }
            val plaintext = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
                doFinal(ciphertext)
            }
            return try {
                plaintext.toString(Charsets.UTF_8)
            } finally {
                plaintext.fill(0)
            }
        } finally {
            keyMaterial.fill(0)
        }
    }

    /**
     * The zero bytes mark where the version label and the storage key end, so the storage key
     * cannot run into the IV bytes.
     */
    private fun hmac(
        key: SecretKeySpec,
        storageKey: String,
        initializationVector: ByteArray,
        ciphertext: ByteArray
    ): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(key)
        update("v1".toByteArray(Charsets.UTF_8))
        update(0x00)
        update(storageKey.toByteArray(Charsets.UTF_8))
        update(0x00)
        update(initializationVector)
        update(ciphertext)
        doFinal()
    }

    /**
     * Masking with 0xff maps negative bytes to 00..ff; for example, byte -1 becomes "ff". Each
     * byte always gives two lowercase digits.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    /**
     * Accepts upper or lower case; "0aFF" becomes [0x0a, 0xff]. Odd length or a non-hex character
     * throws IllegalArgumentException.
     */
    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0) { "十六进制长度无效" }
        return ByteArray(length / 2) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "十六进制字符无效" }
            ((high shl 4) or low).toByte()
        }
    }
}
