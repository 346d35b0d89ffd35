package com.jaldetra.zsm.utils

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger
import java.security.KeyStore
import java.security.MessageDigest
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/**
 * Manages the device's cryptographic identity using the Android KeyStore.
 *
 * The device ID is deterministically derived from the public key of a KeyStore-held
 * key pair, so it stays the same across app restarts.
 *
 * StrongBox backing is requested where the platform supports it; otherwise the
 * key is generated without it (TEE).
 */
internal object EnclaveDeviceIdentity {

  /**
   * Every generation path writes to this alias. Renaming it leaves the old key unused and yields a
   * different device ID.
   */
  private const val DEVICE_IDENTITY_KEY_ALIAS = "zsm_device_identity_key"
  private const val ANDROID_KEYSTORE = "AndroidKeyStore"

  /**
   * Gets the stable device ID, generating a new identity if necessary.
   *
   * On first run:
   *  1. Generates an ECC P-256 key pair in Android Keystore (StrongBox-backed if available)
   *  2. Derives deterministic ID from the public key
   *
   * On subsequent runs:
   *  1. Loads existing key from Keystore
   *  2. Derives same ID from stored public key
   *
   * @return The device's stable UUID identifier
   */
  fun getDeviceId(context: Context): UUID {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
    // AndroidKeyStore must be loaded before any lookup. It takes no stream or password.
    keyStore.load(null)

    // Check if identity key already exists
    if (keyStore.containsAlias(DEVICE_IDENTITY_KEY_ALIAS)) {
      return deriveIdFromExistingKey(keyStore)
    }

    // Generate new identity key
    return generateNewIdentityKey(keyStore)
  }

  /**
   * Derives the device ID from the stored public key.
   */
  private fun deriveIdFromExistingKey(keyStore: KeyStore): UUID {
    try {
      val certificate = keyStore.getCertificate(DEVICE_IDENTITY_KEY_ALIAS)
      // A missing certificate or a non-EC key leaves publicKey null and falls through to
      // regeneration.
      val publicKey = certificate?.publicKey as? ECPublicKey

      if (publicKey != null) {
        val id = publicKeyToUuid(publicKey)
        ZSMLogger.log("[EnclaveDeviceIdentity] Retrieved existing device ID: $id", LogLevel.DEBUG)
        return id
      }
    } catch (e: Exception) {
      ZSMLogger.log("[EnclaveDeviceIdentity] Error retrieving existing key: ${e.message}", LogLevel.ERROR)
    }

    // Existing key is unusable, delete and regenerate
    ZSMLogger.log("[EnclaveDeviceIdentity] Regenerating corrupted identity key", LogLevel.WARN)
    // Regenerating creates a new key pair, so the returned device ID differs from the earlier one.
    try {
      keyStore.deleteEntry(DEVICE_IDENTITY_KEY_ALIAS)
    } catch (e: Exception) {
      ZSMLogger.log("[EnclaveDeviceIdentity] Error deleting corrupted key: ${e.message}", LogLevel.ERROR)
    }

    return generateNewIdentityKey(keyStore)
  }

  /**
   * Generates a new hardware-backed identity key and returns the device ID.
   */
  private fun generateNewIdentityKey(keyStore: KeyStore): UUID {
    ZSMLogger.log("[EnclaveDeviceIdentity] Generating new hardware-backed identity key", LogLevel.INFO)

    try {
      // Generate ECC P-256 key pair in Android Keystore
      val keyPairGenerator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        ANDROID_KEYSTORE
      )

      val builder = KeyGenParameterSpec.Builder(
        DEVICE_IDENTITY_KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      )
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))

      // Try to set StrongBox backing if available
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          builder.setIsStrongBoxBacked(true)
          ZSMLogger.log("[EnclaveDeviceIdentity] Requesting StrongBox backing", LogLevel.DEBUG)
        } catch (e: Exception) {
          ZSMLogger.log("[EnclaveDeviceIdentity] StrongBox not available, using TEE", LogLevel.DEBUG)
          // StrongBox not available, will fall back to TEE
        }
      }

      // Where StrongBox was requested but is absent, key generation throws
      // StrongBoxUnavailableException, which is caught below.
      keyPairGenerator.initialize(builder.build())
      val keyPair = keyPairGenerator.generateKeyPair()

      // Derive ID from public key
      val publicKey = keyPair.public as ECPublicKey
      val id = publicKeyToUuid(publicKey)

      // Verify the key can be read back from the KeyStore
      val verifyKey = keyStore.getCertificate(DEVICE_IDENTITY_KEY_ALIAS)?.publicKey
      // A failed read-back is only logged. The ID from the in-memory key is still returned.
      if (verifyKey == null) {
        ZSMLogger.log("[EnclaveDeviceIdentity] WARNING: Key generated but couldn't be read back", LogLevel.WARN)
      }

      ZSMLogger.log("[EnclaveDeviceIdentity] New device ID generated: $id", LogLevel.INFO)
      return id

    } catch (e: StrongBoxUnavailableException) {
      // StrongBox not available on this device, try again without it
      ZSMLogger.log("[EnclaveDeviceIdentity] StrongBox unavailable, falling back to TEE", LogLevel.INFO)
      return generateKeyWithoutStrongBox()
    } catch (e: Exception) {
      ZSMLogger.log("[EnclaveDeviceIdentity] Error generating identity key: ${e.message}", LogLevel.ERROR)
      // Any failure, not only a StrongBox one, gets one retry without StrongBox.
      return generateKeyWithoutStrongBox()
    }
  }

  /**
   * Generates key without StrongBox (uses TEE if available).
   */
  private fun generateKeyWithoutStrongBox(): UUID {
    try {
      val keyPairGenerator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        ANDROID_KEYSTORE
      )

      val builder = KeyGenParameterSpec.Builder(
        DEVICE_IDENTITY_KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      )
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      // No StrongBox, will use TEE by default

      keyPairGenerator.initialize(builder.build())
      val keyPair = keyPairGenerator.generateKeyPair()

      val publicKey = keyPair.public as ECPublicKey
      val id = publicKeyToUuid(publicKey)

      ZSMLogger.log("[EnclaveDeviceIdentity] Device ID generated (TEE): $id", LogLevel.INFO)
      return id

    } catch (e: Exception) {
      ZSMLogger.log("[EnclaveDeviceIdentity] CRITICAL: Cannot generate identity key: ${e.message}", LogLevel.ERROR)
      // This is the only exception that leaves getDeviceId from key generation. Callers must
      // handle it when the KeyStore cannot create the key at all.
      throw IllegalStateException("Cannot generate device identity key: ${e.message}", e)
    }
  }

  /**
   * Converts a public key to a deterministic UUID.
   * Uses SHA-256 hash of the public key bytes, truncated to 16 bytes (128 bits).
   */
  private fun publicKeyToUuid(publicKey: ECPublicKey): UUID {
    // This is the X.509 SubjectPublicKeyInfo encoding, so the same key always hashes to the same
    // ID.
    val encoded = publicKey.encoded

    // Hash the public key to get a consistent identifier
    val digest = MessageDigest.getInstance("SHA-256")
    val hash = digest.digest(encoded)

    // Take first 16 bytes and create UUID
    val mostSigBits = hash.slice(0..7).fold(0L) { acc, byte ->
      (acc shl 8) or (byte.toLong() and 0xFF)
    }
    val leastSigBits = hash.slice(8..15).fold(0L) { acc, byte ->
      (acc shl 8) or (byte.toLong() and 0xFF)
    }

    // No version or variant bits are set, so version() reflects hash bits rather than a defined
    // UUID version.
    return UUID(mostSigBits, leastSigBits)
  }

  /**
   * Checks if a device identity key already exists.
   */
  fun hasIdentityKey(): Boolean {
    return try {
      val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
      keyStore.load(null)
      // KeyStore errors also return false, which reads the same as an absent key.
      keyStore.containsAlias(DEVICE_IDENTITY_KEY_ALIAS)
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Deletes the device identity key.
   */
  fun deleteIdentityKey() {
    try {
      val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
      keyStore.load(null)
      if (keyStore.containsAlias(DEVICE_IDENTITY_KEY_ALIAS)) {
        // The next getDeviceId then generates a new key, and with it a new device ID.
        keyStore.deleteEntry(DEVICE_IDENTITY_KEY_ALIAS)
        ZSMLogger.log("[EnclaveDeviceIdentity] Identity key deleted", LogLevel.WARN)
      }
    } catch (e: Exception) {
      ZSMLogger.log("[EnclaveDeviceIdentity] Error deleting identity key: ${e.message}", LogLevel.ERROR)
    }
  }
}
