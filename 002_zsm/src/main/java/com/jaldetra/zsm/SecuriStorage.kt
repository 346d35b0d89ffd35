/*
 * Keeps per-identifier secrets (crypto key, WebAuthn state and credential, installation ID) as hex
 * strings in a keystore-backed store, with every key prefixed by the identifier so several
 * identities can coexist. The companion's get builds instances once biometric authentication has
 * passed or isn't required, and a process-wide flag remembers that success. The credentials
 * property bundles the installation ID, device name, config values and the public half of a
 * signing key pair, creating that pair on first use. A SharedPreferences flag mirrors whether a
 * crypto key is stored, so it can be checked without authenticating.
 */
package com.jaldetra.zsm

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import java.security.PublicKey
import java.util.UUID

class SecuriStorage(
    val zsm: ZSM,
    private val identifier: UUID,
    private val hasStrongBiometrics: Boolean
) {
    private val _application: Application = zsm.context.applicationContext as Application
    private val _keystore = KeystoreTransaction(_application).apply { init(_application) }

    /**
     * Computed once per instance on first access; that access may generate the signing key pair
     * and may create and save the installation ID.
     */
    val credentials by lazy {
        val publicKey = getPublicKeyBytes(hasStrongBiometrics)
        CredentialsInfo(
            installationId = this.getInstallationId().toString(),
            deviceName = getDeviceName(),
            consumerId = zsm.config.consumerId,
            applicationId = zsm.config.applicationId,
            environment = zsm.config.environment,
            publicKey = publicKey
        )
    }

    /**
     * Returns the stored ID, or derives one from ANDROID_ID (random when that is null) and saves
     * it, so later calls and instances return the same UUID.
     */
    fun getInstallationId(): UUID {
        val value = _keystore.get("$identifier.installationId")?.let { UUID.fromString(it) }
        if (value != null) {
            return value
        }

        val androidId: String? = Settings.Secure.getString(
            zsm.context.contentResolver, Settings.Secure.ANDROID_ID
        )
        val newValue = (if (androidId == null) UUID.randomUUID() else stringToUUID(androidId))!!

        setInstallationId(newValue)

        SecuriLogger.log("Generated new device ID: $newValue from $androidId")

        return newValue
    }

    fun setInstallationId(value: UUID) {
        _keystore.overwrite("$identifier.installationId", value.toString())
    }

    fun getCryptoKey(): ByteArray? {
        val value = _keystore.get("$identifier.cryptoKey")
        if (value != null) {
            return decodeKeys(value)
        } else {
            return null
        }
    }

    /**
     * Null deletes the entry; either way the preference flag is set to match, so
     * hasCryptographicKey needs no storage instance.
     */
    fun setCryptoKey(value: ByteArray?) {
        if (value == null) {
            _keystore.remove("$identifier.cryptoKey")
        } else {
            _keystore.update("$identifier.cryptoKey", value.toHexString())
        }
        setHasCryptographicKey(_application, identifier, value != null)
    }

    fun getWebauthnState(): ByteArray? {
        val value = _keystore.get("$identifier.webauthnState")
        if (value != null) {
            return decodeKeys(value)
        } else {
            return null
        }
    }

    /**
     * Same pattern as setCryptoKey, but no flag is kept for this value.
     */
    fun setWebauthnState(value: ByteArray?) {
        if (value == null) {
            _keystore.remove("$identifier.webauthnState")
        } else {
            _keystore.update("$identifier.webauthnState", value.toHexString())
        }
    }

    fun getWebauthnCredential(): ByteArray? {
        val value = _keystore.get("$identifier.webauthnCredential")
        if (value != null) {
            return decodeKeys(value)
        } else {
            return null
        }
    }

    fun setWebauthnCredential(value: ByteArray?) {
        if (value == null) {
            _keystore.remove("$identifier.webauthnCredential")
        } else {
            _keystore.update("$identifier.webauthnCredential", value.toHexString())
        }
    }

    private fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.DEVICE} (${Build.MODEL})"
    }

    /**
     * requiresBiometrics only matters when the pair must be generated; an existing pair under the
     * alias is reused as it is.
     */
    private fun getPublicKey(requiresBiometrics: Boolean): PublicKey? {
        var publicKey = KeystoreHelper.getPublicKey(zsm.enclaveSigningKeyAlias)
        if (publicKey == null) {
            KeystoreHelper.generateKeyPair(zsm.enclaveSigningKeyAlias, requiresBiometrics)
            publicKey = KeystoreHelper.getPublicKey(zsm.enclaveSigningKeyAlias)
        }
        return publicKey
    }

    /**
     * Throws ZSMError if the key is still missing after the generation attempt.
     */
    private fun getPublicKeyBytes(requiresBiometrics: Boolean): ByteArray {
        val publicKey = getPublicKey(requiresBiometrics)
        if (publicKey == null) {
            throw ZSMError("Unable to generate or retrieve public key", 0, null)
        }
        return publicKey.encoded
    }

    /**
     * This deletes the signing key pair and every keystore entry for this identifier, then
     * flushes, and clears the hasCryptographicKey flag.
     */
    fun clear() {
        KeystoreHelper.deleteKeyPair(zsm.enclaveSigningKeyAlias)
        _keystore.remove("$identifier.cryptoKey")
        _keystore.remove("$identifier.hasKeyset")
        _keystore.remove("$identifier.installationId")
        _keystore.remove("$identifier.webauthnState")
        _keystore.remove("$identifier.webauthnCredential")
        _keystore.flush()
        setHasCryptographicKey(_application, identifier, false)
    }

    /**
     * Two lowercase hex digits per byte, negatives included: bytes 0x0a and 0xff give "0aff",
     * which decodeKeys turns back into 10 and -1.
     */
    private fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

    // Parses a lowercase hex string (two characters per byte) back into bytes.
    private fun decodeKeys(s: String): ByteArray {
        return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }


    companion object SecuriStatic {
        // Set once biometric authentication has succeeded, or when biometrics are not required.
        internal var _hasAuthSuccess = false
        /**
         * Set from the last successful prompt and passed to new instances; stays false if no
         * prompt has run.
         */
        internal var _hasStrongBiometrics = false

        fun get(
            zsm: ZSM,
            identifier: UUID,
            completion: (SecuriStorage?, ZSMError?) -> Unit
        ) {
            // Latches true when biometrics aren't required; nothing here sets it back, so after
            // one success later calls skip the prompt.
            _hasAuthSuccess = _hasAuthSuccess || !zsm.config.requiresBiometrics
            val fragmentActivity = zsm.context as? FragmentActivity

            // Here completion runs before get returns; in the prompt branch it runs later from the
            // prompt callback.
            if (_hasAuthSuccess) {
                val storage = SecuriStorage(zsm, identifier, _hasStrongBiometrics)
                completion(storage, null)
                return
            } else if (fragmentActivity == null) {
                // The prompt needs a FragmentActivity, so a plain Context yields an error instead
                // of storage.
                completion(
                    null,
                    ZSMError("Biometrics not available without fragment activity in constructor", 0, null)
                )
                return
            }

            KeystoreHelper.showBioPrompt(
                fragmentActivity
            ) { success, hasStrongBiometrics, error ->
                if (success) {
                    _hasAuthSuccess = true
                    _hasStrongBiometrics = hasStrongBiometrics
                    completion(
                        SecuriStorage(
                            zsm,
                            identifier,
                            _hasStrongBiometrics),
                        null
                    )
                } else {
                    // A failed prompt leaves the flag unchanged, so the next get prompts again.
                    completion(
                        null,
                        error
                    )
                }
            }
        }

        /**
         * Defaults to false for identifiers never written.
         */
        fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
            val sp: SharedPreferences = context.getSharedPreferences("SecuriStorage", Context.MODE_PRIVATE)
            return sp.getBoolean("$identifier.hasKeyset", false)
        }

        fun setHasCryptographicKey(context: Context, identifier: UUID, value: Boolean) {
            val sp: SharedPreferences = context.getSharedPreferences("SecuriStorage", Context.MODE_PRIVATE)
            // apply writes to disk asynchronously, but the in-memory value changes at once, so an
            // immediate read sees it.
            sp.edit().putBoolean("$identifier.hasKeyset", value).apply()
        }
    }
}
