/*
 * Stores secret strings in the "xyxpos_secret_storage" preferences, each one encrypted by
 * CoreSecretEnvelopeCodec with an RSA key pair kept in Android Keystore under a fixed alias.
 * Reads, writes and removals all pass the storage key, the caller's block and the preference work
 * to slots.withKey. Writes create the key pair when it is missing, under the keyCreation monitor.
 * Reads only look the private key up and throw if it is absent. The storage key is also bound into
 * each envelope's tag, so a value cannot be moved to another key.
 */
package com.selvero.xyxpos.core.preference

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.RSAKeyGenParameterSpec

internal object CoreSecretStorage {
    /**
     * keyCreation serves as the monitor in requireKeyPair; slots receives every per-key operation.
     */
    internal val slots = SecretSlotGate()
    internal val keyCreation = SecretSlotGate()

    /**
     * Only looks up; returns null rather than generating a pair when either half is missing.
     */
    fun findKeyPair(): KeyPair? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val privateKey = keyStore.getKey(ALIAS, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(ALIAS)?.publicKey
        return if (privateKey != null && publicKey != null) KeyPair(publicKey, privateKey) else null
    }

    /**
     * A missing entry returns null before the keystore is touched; an existing entry without a
     * private key throws IllegalStateException.
     */
    fun getString(context: Context, key: String, block: () -> Unit): String? {
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        return slots.withKey(
            key = key,
            block = block,
            operation = {
                val value = context.applicationContext
                    .getSharedPreferences(
                        SECRET_PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                    )
                    .getString(key, null)
                    ?: return@withKey null
                CoreSecretEnvelopeCodec.decrypt(
                    envelope = value,
                    storageKey = key,
                    key = requirePrivateKey()
                )
            }
        )
    }

    fun putString(
        context: Context,
        storageKey: String,
        value: String,
        block: () -> Unit
    ): Boolean {
        require(storageKey.isNotBlank()) { "秘密存储键不能为空" }
        // Encrypts, then commits synchronously; the result is the commit flag, and a key pair is
        // generated here on the first write.
        return slots.withKey(
            key = storageKey,
            block = block,
            operation = {
                context.applicationContext
                    .getSharedPreferences(
                        SECRET_PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                    )
                    .edit()
                    .putString(
                        storageKey,
                        CoreSecretEnvelopeCodec.encrypt(
                            value = value,
                            storageKey = storageKey,
                            key = requireKeyPair().public
                        )
                    )
                    .commit()
            }
        )
    }

    /** Removes the entry for [storageKey]; false when the removal was not committed. */
    fun remove(context: Context, storageKey: String, block: () -> Unit): Boolean {
        require(storageKey.isNotBlank()) { "秘密存储键不能为空" }
        return slots.withKey(
            key = storageKey,
            block = block,
            operation = {
                context.applicationContext
                    .getSharedPreferences(SECRET_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(storageKey)
                    .commit()
            }
        )
    }

    /** [putString] for a caller that already holds the slot of [storageKey]. */
    fun writeString(context: Context, storageKey: String, value: String, block: () -> Unit): Boolean =
        putString(context, storageKey, value, block)

    /**
     * The lock makes concurrent first writers take turns, so the second one finds the pair the
     * first one created instead of replacing it.
     */
    private fun requireKeyPair(): KeyPair = synchronized(keyCreation) {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val privateKey = keyStore.getKey(ALIAS, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(ALIAS)?.publicKey
        if (privateKey != null && publicKey != null) {
            return KeyPair(publicKey, privateKey)
        }

        // RSA 2048 with exponent 65537, and PKCS1 encryption padding, which must match the codec's
        // RSA/ECB/PKCS1Padding transformation for the keystore to allow encryption and decryption.
        val specification = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2_048, RSAKeyGenParameterSpec.F4))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .build()
        KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
            .apply { initialize(specification) }
            .generateKeyPair()
        // Reloads and reads the entry back, so the pair returned is the one actually stored under
        // the alias.
        keyStore.load(null)
        val storedPrivateKey = keyStore.getKey(ALIAS, null) as? PrivateKey
        val storedPublicKey = keyStore.getCertificate(ALIAS)?.publicKey
        require(storedPrivateKey != null && storedPublicKey != null) { "秘密存储密钥初始化失败" }
        KeyPair(storedPublicKey, storedPrivateKey)
    }

    /**
     * Never generates a key: an existing envelope can only be unwrapped by the key that wrapped
     * it.
     */
    private fun requirePrivateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        return keyStore.getKey(ALIAS, null) as? PrivateKey
            ?: error("秘密存储私钥不存在")
    }

    private const val SECRET_PREFERENCES_NAME = "xyxpos_secret_storage"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val ALIAS = "xyxpos_secret_envelope_v1"
}
