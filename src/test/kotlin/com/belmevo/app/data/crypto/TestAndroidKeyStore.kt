/*
 * Registers a JCA provider under the AndroidKeyStore name whose key store and AES key generator
 * share one static in-memory map. A KeyGenerator initialised with a spec records that spec's
 * keystore alias. Generating a key then saves a random AES key under that alias, where the Store
 * returns it on lookup. Initialising with a spec must come before generating, or the non-null
 * assertion on the alias throws. Because the map lives in the companion object, keys outlive any
 * one store instance and last for the whole JVM run.
 */
package com.belmevo.app.data.crypto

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test helper: a software stand-in for the device's "AndroidKeyStore" provider, which Robolectric
 * lacks. It holds AES keys in memory so MasterKey / EncryptedSharedPreferences can run in tests.
 */
class TestAndroidKeyStore : Provider(NAME, "1.0", "in-memory AndroidKeyStore for tests") {
    /**
     * The provider maps each service name to a class name, so the JCA creates Store and
     * AesGenerator reflectively rather than through this instance.
     */
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /**
     * Only key entries exist here: certificate queries give null or false, and load and store do
     * nothing, so all contents live only in the shared map.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the time of the call rather than when the key was stored, and null when the
         * alias is absent.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        /**
         * The password and chain are ignored, and a second key under the same alias replaces the
         * first.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a live view of the concurrent map's keys, so entries added or removed while
         * iterating may or may not appear.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Only this overload sets the alias; the other two leave whatever alias an earlier init
         * set, or null.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // KeyGenParameterSpec, read reflectively so a spec from another Robolectric sandbox works too.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * Thirty-two random bytes give a 256-bit AES key, which replaces any earlier key under the
         * same alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias!!] = it }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Key>()

        // One provider for the JVM: the tests of another Robolectric sandbox (another graphics mode), and the work
        // an earlier test left running, keep using the keys they made.
        fun install() {
            // The null check makes repeated calls do nothing once the provider is registered.
            if (Security.getProvider(NAME) == null) Security.addProvider(TestAndroidKeyStore())
        }
    }
}
