// Stand-in for the phone's Android keystore, which Robolectric lacks: a provider named
// "AndroidKeyStore" holding secret keys by alias in memory, with an AES key generator that takes the
// alias and size from a KeyGenParameterSpec. install() puts a fresh one in place of any earlier one.
package com.alrotro.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeystoreStandIn : Provider("AndroidKeyStore", "1.0", "Robolectric stand-in for the Android keystore") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { secrets[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Load and store do nothing and keys are kept only in this object's map, so they are lost
         * with the process, unlike the phone's keystore, where they persist.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also(random::nextBytes)
            // The result is a plain SecretKeySpec whose getEncoded returns the key bytes, whereas
            // Android keystore keys never expose their material. The purposes, block modes and
            // padding in the spec are ignored here, not enforced.
            return SecretKeySpec(bytes, "AES").also { secrets[spec.keystoreAlias] = it }
        }
    }

    companion object {
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(KeystoreStandIn())
        }
    }
}
