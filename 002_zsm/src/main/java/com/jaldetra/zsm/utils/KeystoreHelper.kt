/*
 * Wraps the AndroidKeyStore provider for three jobs: AES-GCM encryption of strings under a
 * per-alias secret key, EC key pairs for signing, and a biometric or device-credential prompt.
 * encrypt creates the key and returns Base64 ciphertext and IV. decrypt looks the key up by the
 * same alias, so the key must still exist and must not have been regenerated since. Every method
 * that reads keys opens and loads the provider store anew, and no state is kept between calls.
 * showBioPrompt reports its outcome only through its callback.
 */
package com.jaldetra.zsm.utils

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.jaldetra.zsm.DecryptionSecret
import com.jaldetra.zsm.EncryptionSecret
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/*
Functions that enable the functionality of a hardware-backed KeyStore, or SSKS.
Written for Android, and implemented in Kotlin. 
*/

object KeystoreHelper {
    /**
     * With GCM, doFinal appends the authentication tag to the ciphertext, so the stored data is
     * the plaintext length plus 16 bytes.
     */
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Must match the tag length used when encrypting, or decryption fails tag verification.
     */
    private const val TAG_LENGTH_BITS = 128

    private const val PROVIDER = "AndroidKeyStore"
    private const val NEW_LINE = "\n"
    private const val EMPTY = ""

    fun encrypt(encryptionSecret: EncryptionSecret): DecryptionSecret {
        // A key is generated on every call, replacing any key already under the alias, so older
        // ciphertext for that alias no longer decrypts.
        val keyGenerator: KeyGenerator = KeyGenerator.getInstance("AES", PROVIDER)
        val keyGenParameterSpec: KeyGenParameterSpec =
                KeyGenParameterSpec.Builder(
                                encryptionSecret.alias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()

        keyGenerator.init(keyGenParameterSpec)

        val secretKey: SecretKey = keyGenerator.generateKey()
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied; the provider picks a random one, which is read back from cipher.iv
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val encryptedBytes: ByteArray =
                cipher.doFinal(encryptionSecret.data.toByteArray(Charsets.UTF_8))
        // NO_PADDING without NO_WRAP still breaks lines every 76 characters, which is why newlines
        // are stripped below.
        var encrypted: String = Base64.encodeToString(encryptedBytes, Base64.NO_PADDING)

        // A 12-byte GCM IV encodes to exactly 16 Base64 characters, so no padding is dropped here.
        var iv: String = Base64.encodeToString(cipher.iv, Base64.NO_PADDING)

        encrypted = encrypted.replace(NEW_LINE, EMPTY)
        iv = iv.replace(NEW_LINE, EMPTY)

        return DecryptionSecret(encryptionSecret.alias, encrypted, iv)
    }

    fun decrypt(decryptionSecret: DecryptionSecret): EncryptionSecret {
        // NO_PADDING decoding accepts the '='-less strings that encrypt produces.
        val iv: ByteArray = Base64.decode(decryptionSecret.iv, Base64.NO_PADDING)
        val dataBytes: ByteArray = Base64.decode(decryptionSecret.data, Base64.NO_PADDING)
        val keyStore: KeyStore = KeyStore.getInstance(PROVIDER)
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null)
        // The cast throws when the alias is missing or holds a private key;
        // KeystoreTransaction.get catches that and flushes its store.
        val secretKeyEntry: KeyStore.SecretKeyEntry =
                keyStore.getEntry(decryptionSecret.alias, null) as KeyStore.SecretKeyEntry

        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        val spec: GCMParameterSpec = GCMParameterSpec(TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKeyEntry.secretKey, spec)

        // doFinal checks the GCM tag and throws if the data, IV or key does not match.
        val decryptedBytes: ByteArray = cipher.doFinal(dataBytes)
        val decryptedText = String(decryptedBytes, Charsets.UTF_8)
        return EncryptionSecret(decryptionSecret.alias, decryptedText)
    }

    /**
     * Callback receives success: Boolean, usedStrongBiometric: Boolean, and an error if any.
     */
    fun showBioPrompt(
            fragmentActivity: FragmentActivity,
            callback: (Boolean, Boolean, ZSMError?) -> Unit
    ) {
        val bioManager = BiometricManager.from(fragmentActivity)
        // Three outcomes: if strong biometrics work, it allows strong plus device credential on
        // API 30 and up, or strong alone below that. If weak biometrics are unavailable on API 30
        // and up, it allows device credential alone. Otherwise it allows weak plus device
        // credential, which is also the result on API 29 and below with no usable biometrics.
        val allowedAuths =
                if (bioManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                                BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    else
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                } else if (bioManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) !=
                                BiometricManager.BIOMETRIC_SUCCESS &&
                                Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                ) {
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                } else {
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                }

        // Callbacks run on the main thread.
        val executor = ContextCompat.getMainExecutor(fragmentActivity)
        val biometricPrompt =
                BiometricPrompt(
                        fragmentActivity,
                        executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationError(
                                    errorCode: Int,
                                    errString: CharSequence
                            ) {
                                super.onAuthenticationError(errorCode, errString)
                                callback(
                                        false,
                                        false,
                                        ZSMError("Error! $errorCode\n $errString", ZSMErrorCode.ERROR.value, null)
                                )
                            }

                            override fun onAuthenticationSucceeded(
                                    result: BiometricPrompt.AuthenticationResult
                            ) {
                                super.onAuthenticationSucceeded(result)
                                // True only when allowedAuths is exactly BIOMETRIC_STRONG, the
                                // strong branch below API 30. On API 30 and up the combined flags
                                // make this false even after a fingerprint.
                                val wasBioStrong =
                                        allowedAuths ==
                                                BiometricManager.Authenticators.BIOMETRIC_STRONG
                                callback(true, wasBioStrong, null)
                            }

                            // Called for each rejected attempt while the prompt stays open, so the
                            // callback can fire several times before a final success or error.
                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                                callback(
                                        false,
                                        false,
                                        ZSMError("Unable to authenticate biometric input", ZSMErrorCode.ERROR.value, null)
                                )
                            }
                        }
                )
        val promptInfo: PromptInfo =
                PromptInfo.Builder()
                        .setTitle("Authentication Required")
                        .setSubtitle("Login using your biometric or device credential")
                        .setAllowedAuthenticators(allowedAuths)
                        .apply {
                            // The infix and binds tighter than !=. PromptInfo.build throws if a
                            // negative button is missing without DEVICE_CREDENTIAL, or present
                            // with it, so Cancel is added only when device credential is not
                            // allowed.
                            if (allowedAuths and BiometricManager.Authenticators.DEVICE_CREDENTIAL !=
                                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                            ) {
                                setNegativeButtonText("Cancel")
                            }
                        }
                        .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * The key is identified by alias only; the public half is later read with getPublicKey, and
     * the pair returned here is discarded.
     */
    fun generateKeyPair(
            alias: String,
            requiresBiometrics: Boolean = false,
            timeout: Int = 5
    ) {
        val kpg: KeyPairGenerator =
                KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC,
                        PROVIDER
                )

        val parameterSpec =
                KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                        )
                        .run {
                            // DIGEST_NONE matches NONEwithECDSA in signMessage, which signs the
                            // bytes as given with no hashing.
                            setDigests(KeyProperties.DIGEST_NONE)
                            setUserAuthenticationRequired(requiresBiometrics)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // Requires an unlocked device only when biometrics are requested,
                                // on API 28 and up.
                                setUnlockedDeviceRequired(requiresBiometrics)
                            }
                            // timeout is in seconds: each authentication allows key use for that
                            // long, five by default.
                            if (requiresBiometrics) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    setUserAuthenticationParameters(
                                            timeout,
                                            KeyProperties.AUTH_BIOMETRIC_STRONG
                                    )
                                } else {
                                    @Suppress("DEPRECATION")
                                    setUserAuthenticationValidityDurationSeconds(timeout)
                                }
                                // Logged before the key is generated, so the message appears even
                                // if generation then throws.
                                ZSMLogger.log("Generated new keypair with biometrics")
                            }
                            build()
                        }

        kpg.initialize(parameterSpec)
        kpg.generateKeyPair()
    }

    fun deleteKeyPair(alias: String) {
        val ks = KeyStore.getInstance(PROVIDER)
        ks.load(null)
        ks.deleteEntry(alias)
        // Logged after deleteEntry returns, whether or not the alias existed.
        ZSMLogger.log("Deleted keypair $alias")
    }

    fun signMessage(alias: String, data: ByteArray): ByteArray? {
        val keyStore = KeyStore.getInstance(PROVIDER)
        keyStore.load(null)
        val key = keyStore.getKey(alias, null)
        // Null for a missing alias and for an AES key made by encrypt.
        if (key !is PrivateKey) return null
        val signature = Signature.getInstance("NONEwithECDSA")
        signature.initSign(key)
        signature.update(data)
        // Returns the signature in the DER encoding that the JCA ECDSA signer produces.
        return signature.sign()
    }

    fun getPrivateKey(alias: String): PrivateKey? {
        val keyStore = KeyStore.getInstance(PROVIDER).also { it.load(null) }
        return keyStore.getKey(alias, null) as? PrivateKey
    }

    fun getPublicKey(alias: String): PublicKey? {
        val keyStore = KeyStore.getInstance(PROVIDER).also { it.load(null) }
        // Read from the certificate the Keystore stores with a key pair; a missing alias or an AES
        // key gives null.
        return keyStore.getCertificate(alias)?.publicKey
    }

    fun isHardwareBacked(alias: String): Boolean {
        val keyStore = KeyStore.getInstance(PROVIDER).also { it.load(null) }
        val key = keyStore.getKey(alias, null)
        // Secret keys and missing aliases give false.
        if (key !is PrivateKey) return false

        val factory = KeyFactory.getInstance(key.algorithm, PROVIDER)
        // KeyInfo is obtained through the provider's own KeyFactory, as Keystore keys cannot be
        // exported.
        val keyInfo: KeyInfo = factory.getKeySpec(key, KeyInfo::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Inside TEE or StrongBox
            keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            // Old behavior
            @Suppress("DEPRECATION") keyInfo.isInsideSecureHardware
        }
    }
}
