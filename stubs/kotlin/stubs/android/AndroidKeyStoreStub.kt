/*
 * Stand-in for the device's Android keystore: the "AndroidKeyStore" JCA provider that a real
 * device supplies and Robolectric lacks. Keys live in memory for the life of the process (until
 * install() is called again). It offers what the SDK asks of the keystore: a KeyStore that lists,
 * returns and deletes entries (getEntry with a null protection parameter, as on a device), EC key
 * pairs and AES keys generated from a KeyGenParameterSpec under its alias, and no StrongBox (a
 * StrongBox request fails as on most devices, so the SDK's fallback runs). Installed by the tests
 * and the example before the SDK runs.
 */
package stubs.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {

    init {
        service("KeyStore", NAME) { KeyStoreStub() }
        service("KeyPairGenerator", "EC") { EcKeyPairGeneratorStub() }
        service("KeyGenerator", "AES") { AesKeyGeneratorStub() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, "stubs.android.$type.$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val secretKeys = ConcurrentHashMap<String, SecretKey>()
        private val keyPairs = ConcurrentHashMap<String, KeyPair>()

        /** Puts a fresh, empty keystore in place of any earlier one. */
        @JvmStatic
        fun install() {
            secretKeys.clear()
            keyPairs.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }

        private fun checkNoStrongBox(spec: KeyGenParameterSpec) {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        }
    }

    /** A certificate that only carries the public key, as a device's self-signed one does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class KeyStoreStub : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            secretKeys[alias] ?: keyPairs[alias]?.private

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }

        override fun engineGetCertificate(alias: String): Certificate? =
            keyPairs[alias]?.let { PublicKeyCertificate(it.public) }

        override fun engineGetCreationDate(alias: String): Date? =
            if (engineContainsAlias(alias)) Date() else null

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            secretKeys[alias]?.let { return KeyStore.SecretKeyEntry(it) }
            val pair = keyPairs[alias] ?: return null
            return KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            when (key) {
                is SecretKey -> secretKeys[alias] = key
                is PrivateKey -> keyPairs[alias] = KeyPair(chain!!.first().publicKey, key)
                else -> throw java.security.KeyStoreException("Unsupported key ${key.algorithm}")
            }
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not imported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Trusted certificates are not stored")

        override fun engineDeleteEntry(alias: String) {
            secretKeys.remove(alias)
            keyPairs.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> =
            Collections.enumeration(secretKeys.keys + keyPairs.keys)

        override fun engineContainsAlias(alias: String): Boolean =
            secretKeys.containsKey(alias) || keyPairs.containsKey(alias)

        override fun engineSize(): Int = secretKeys.size + keyPairs.size

        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keyPairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key

        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** EC key pairs (P-256 unless the spec names another curve), kept under the spec's alias. */
    private class EcKeyPairGeneratorStub : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            checkNoStrongBox(spec)
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return generator.generateKeyPair().also { keyPairs[spec.keystoreAlias] = it }
        }
    }

    /** AES keys of the spec's size (256 bits when it names none), kept under the spec's alias. */
    private class AesKeyGeneratorStub : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            checkNoStrongBox(spec)
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            return generator.generateKey().also { secretKeys[spec.keystoreAlias] = it }
        }
    }
}
