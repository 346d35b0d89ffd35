/*
 * Keeps one storage's secrets (keyset, WebAuthn state and credential, identity ID) in
 * KeystoreSecretStorage and builds CredentialsInfo from them. Each secret sits under an alias made
 * of the storage identifier plus a suffix. The installation ID alias has no identifier prefix, so
 * every instance shares it. A SharedPreferences flag records which way that ID was first produced.
 * A ".hasKeyset" marker is updated on every keyset write, so hasCryptographicKey can answer from a
 * Context without an instance. Clearing goes in layers: clearCredentials runs inside reset, and
 * reset runs inside factoryReset.
 */
package com.jaldetra.zsm.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.jaldetra.zsm.utils.KeystoreHelper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import com.jaldetra.zsm.utils.toUUID
import java.security.PublicKey
import java.util.UUID

class EncryptedStorage(
    val zsm: ZSMClientBase,
    override val storageIdentifier: UUID
) : StorageBase() {

    companion object EncryptedStatic {
        @JvmStatic
        fun get(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (EncryptedStorage, ZSMError?) -> Unit
        ) {
            // Construction cannot fail here, so the completion always receives a new instance and
            // a null error.
            completion(EncryptedStorage(zsm, identifier), null)
        }

        @JvmStatic
        fun getAsBase(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (StorageBase?, ZSMError?) -> Unit
        ) {
            get(zsm, identifier) { storage, error ->
                completion(storage, error)
            }
        }

        @JvmStatic
        fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
            val keystoreSecretStorage = KeystoreSecretStorage(context)
            // This is true once the keyset setter has stored a non-null value or
            // setHasCryptographicKey(true) was called, and false after either clears the marker.
            return keystoreSecretStorage.keyExists(hasKeysetAlias(identifier))
        }

        fun setHasCryptographicKey(context: Context, identifier: UUID, value: Boolean) {
            val keystoreSecretStorage = KeystoreSecretStorage(context)
            if (value) {
                // Only whether the entry exists is checked, so the single stored byte is just a
                // placeholder.
                keystoreSecretStorage.storeKey(hasKeysetAlias(identifier),
                    byteArrayOf(1)
                )
            } else {
                keystoreSecretStorage.deleteKey(hasKeysetAlias(identifier))
            }
        }

        private fun getSharePreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)

        /**
         * The identifier is not part of this alias, so instances with different storage
         * identifiers read and write the same installation ID.
         */
        private val installationIdKeyAlias = "installationID"

        private val installationIdFromAndroidIdKeyAlias = "$installationIdKeyAlias.fromAndroidId"

        private fun hasKeysetAlias(identifier: UUID) = "${identifier}.hasKeyset"

        internal fun enclaveSigningKeyAlias(identifier: UUID) = "${identifier}.signingKey"
    }

    private val _application = zsm.context.applicationContext as Application

    private val _keystore = KeystoreSecretStorage(_application)

    internal val enclaveSigningKeyAlias = EncryptedStatic.enclaveSigningKeyAlias(storageIdentifier)

    private val hasKeysetAlias = EncryptedStatic.hasKeysetAlias(storageIdentifier)

    private val keysetAlias get() = "${storageIdentifier}.keyset"

    private val webauthnStateAlias get() = "${storageIdentifier}.webauthnState"

    private val webauthnCredentialAlias get() = "${storageIdentifier}.webauthnCredential"

    private val identityIdAlias get() = "${storageIdentifier}.identityId"

    /**
     * This flag lives in plain SharedPreferences rather than the keystore, and factoryReset
     * removes it.
     */
    private var usedAndroidIdBasedInstallationId: Boolean
        get(): Boolean {
            return getSharePreferences(_application).getBoolean(installationIdFromAndroidIdKeyAlias, false)
        }
        set(value) {
            getSharePreferences(_application).edit()
                .putBoolean(installationIdFromAndroidIdKeyAlias, value).apply()
        }

    var installationId: UUID
        get(): UUID {
            // Example: on the first read nothing is stored and the flag is false, so the flag is
            // set and the ID comes from "android_id".toUUID(). If a later read finds no stored ID
            // while the flag is still true, it gets a random UUID instead.
            val installationIdBytes = _keystore.retrieveKey(installationIdKeyAlias)
            if (installationIdBytes != null) {
                return UUID.fromString(String(installationIdBytes))
            }

            val newUUID = if (usedAndroidIdBasedInstallationId) {
                ZSMLogger.log("Generating random installation ID")
                UUID.randomUUID()
            } else {
                ZSMLogger.log("Generating Android ID based installation ID")
                usedAndroidIdBasedInstallationId = true
                "android_id".toUUID()
            }
            // The value goes through the setter into the keystore, so later reads return the same
            // ID without generating one again.
            installationId = newUUID
            return newUUID
        }
        set(value) {
            _keystore.storeKey(installationIdKeyAlias, value.toString().toByteArray())
        }
    override var identityId: String?
        get() {
            zsm.config.identityId?.let { configIdentityId ->
                if (configIdentityId.isNotBlank()) {
                    // A non-blank config value wins and is mirrored into the keystore only when
                    // the stored copy is missing or different. A null or blank config value falls
                    // back to the stored copy.
                    if (_keystore.retrieveKey(identityIdAlias) == null || String(_keystore.retrieveKey(identityIdAlias) ?: byteArrayOf() ) != configIdentityId) {
                        _keystore.storeKey(identityIdAlias, configIdentityId.toByteArray())
                    }
                    return configIdentityId
                }
            }
            return _keystore.retrieveKey(identityIdAlias)?.let { String(it) }
        }
        set(value) {
            if (value == null) {
                _keystore.deleteKey(identityIdAlias)
            } else {
                _keystore.storeKey(identityIdAlias, value.toByteArray())
            }
        }
    override var keyset: ByteArray?
        get() = _keystore.retrieveKey(keysetAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(keysetAlias)
            } else {
                _keystore.storeKey(keysetAlias, value)
            }
            // This keeps the marker that hasCryptographicKey checks in step with whether a keyset
            // is present.
            setHasCryptographicKey(_application, storageIdentifier, value != null)
        }
    override var webauthnState: ByteArray?
        get() = _keystore.retrieveKey(webauthnStateAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnStateAlias)
            } else {
                _keystore.storeKey(webauthnStateAlias, value)
            }
        }
    override var webauthnCredential: ByteArray?
        get() = _keystore.retrieveKey(webauthnCredentialAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnCredentialAlias)
            } else {
                _keystore.storeKey(webauthnCredentialAlias, value)
            }
        }
    private val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.DEVICE} (${Build.MODEL})"

    private fun getPublicKey(): PublicKey? {
        // If the key pair is missing, one is generated, the code waits 200 ms, and the key is read
        // again. It returns null only if that second read also fails.
        var publicKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)
        if (publicKey == null) {
            ZSMLogger.log("Public key not found. Generating a new key pair for alias: $enclaveSigningKeyAlias")
            KeystoreHelper.generateKeyPair(enclaveSigningKeyAlias)
            Thread.sleep(200)
            publicKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)
            ZSMLogger.log("Public key bytes: ${publicKey?.encoded?.toHexString()}")
            if (publicKey == null) {
                ZSMLogger.log("Failed to generate or retrieve public key after regeneration.")
                return null
            }
        }
        return publicKey
    }

    private val publicKeyBytes: ByteArray
        get() = getPublicKey()?.encoded ?: throw ZSMError("Unable to generate or retrieve public key", null)

    override val credentials: CredentialsInfo
        get() {
            // The key is read first, so a failure throws before installationId is read, since that
            // getter can create and store a new ID.
            val publicKey = publicKeyBytes
            return CredentialsInfo(
                installationId = installationId.toString(),
                deviceName = deviceName,
                consumerId = zsm.config.consumerId,
                applicationId = zsm.config.applicationId,
                applicationEnvironment = zsm.config.applicationEnvironment,
                publicKey = publicKey,
                identityId = identityId
            )
        }

    override fun reset() {
        clearCredentials()
        KeystoreHelper.deleteKeyPair(enclaveSigningKeyAlias)
        _keystore.deleteKey(keysetAlias)
        _keystore.deleteKey(hasKeysetAlias)
        _keystore.deleteKey(installationIdKeyAlias)
        // Reading installationId inside this message creates and stores a new ID right away. It is
        // random if the flag was already set.
        ZSMLogger.log("Generating new installation ID: $installationId")
    }

    override fun factoryReset() {
        reset()
        // This removes the ID that reset's log line just stored. With the flag also removed, the
        // next read takes the derived branch again.
        _keystore.deleteKey(installationIdKeyAlias)
        _keystore.deleteKey(identityIdAlias)
        getSharePreferences(_application).edit().remove(installationIdFromAndroidIdKeyAlias).apply()
    }

    /**
     * Only the WebAuthn entries are removed. The keyset, identity ID, signing key and installation
     * ID remain.
     */
    override fun clearCredentials() {
        _keystore.deleteKey(webauthnStateAlias)
        _keystore.deleteKey(webauthnCredentialAlias)
    }
}
