/*
 * Stores one secret in the "credentials" prefs. save encrypts with a fresh cipher and stores the
 * IV and ciphertext as Base64, read reverses the steps with the same keystore key, and delete
 * clears the prefs but keeps the key, so a later save reuses it. configured looks only at the
 * ciphertext entry.
 */
package com.alrotro.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * Holds one secret encrypted with AES-GCM under the keystore alias "alrotro-api". The IV and
 * ciphertext are stored in prefs.
 */
class KeyVault(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /**
     * Loads the keystore on each call and returns the existing key, creating it on first use.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias("alrotro-api")) return store.getKey("alrotro-api", null) as SecretKey
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("alrotro-api", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun configured() = prefs.contains("ciphertext")

    fun save(value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher picks its own for each encryption; it is stored because
        // decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Both values go in one commit; a failed commit throws with the given message.
        check(
            prefs.edit()
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("ciphertext", Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP))
                .commit()
        ) { "密钥加密保存失败" }
    }

    fun read(): String {
        if (!configured()) throw IllegalStateException("请先配置 DeepSeek API Key")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, Base64.decode(prefs.getString("iv", null), Base64.NO_WRAP))
            )
            String(cipher.doFinal(Base64.decode(prefs.getString("ciphertext", null), Base64.NO_WRAP)))
        } catch (_: Exception) {
            throw IllegalStateException("密钥无法解密，请重新配置")
        }
    }

    fun delete() {
        check(prefs.edit().clear().commit()) { "删除密钥失败" }
    }
}
