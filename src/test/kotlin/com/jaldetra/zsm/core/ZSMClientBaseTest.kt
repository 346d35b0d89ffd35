/*
 * Tests ZSMClientBase under Robolectric: building a client from a config, migrating legacy
 * keychain entries, checking the consumer ID rule, choosing the storage kind, signing with the
 * enclave key, and clearing state on unbind and factory reset. Each test builds its own client
 * from configJson and reads the same storage object back through SecureStorageFactory.getStorage.
 * That storage answers through a callback, so every fetch goes through await, which runs the
 * paused main looper until the callback arrives.
 */
package com.jaldetra.zsm.core

import com.jaldetra.zsm.configJson
import com.jaldetra.zsm.deviceSetUp
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import com.jaldetra.zsm.utils.toUUID
import com.jaldetra.zsm.umfa.EnrollmentMapper
import com.jaldetra.zsm.umfa.UserEnrollmentInfo
import java.security.MessageDigest
import java.security.Signature
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZSMClientBaseTest {
    private val app by lazy { deviceSetUp() }
    private val consumerId = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Before
    fun setUp() {
        app
    }

    @Test
    fun clientFromConfigAnswersNativeRegistersAndMigratesLegacyStorage() {
        // A legacy install: an installation ID and a keyset under the old per-user storage ID.
        val keychain = KeystoreSecretStorage(app)
        val legacyInstallationId = UUID.randomUUID()
        keychain.storeKey("installationID", legacyInstallationId.toString().toByteArray())
        // The enrollment record supplies the consumer ID, because this config's consumer_id is
        // empty.
        EnrollmentMapper.storeEnrollment(app, UserEnrollmentInfo(userId = "alice", identityId = consumerId))
        val config = ZSMConfig(configJson())
        // The legacy storage ID is the name-based UUID of package name, host URL, installation ID
        // and consumer ID joined with no separator.
        val legacyStorageId = (app.packageName + config.hostUrl + legacyInstallationId + consumerId).toUUID()
        keychain.storeKey("$legacyStorageId.keyset", byteArrayOf(1, 2, 3))
        // Another candidate storage ID holds a copy too: the first candidate's keyset is kept.
        val otherStorageId = (app.packageName + config.hostUrl + legacyInstallationId).toUUID()
        // Holds byteArrayOf(9). The assertion below expects 1, 2, 3, so this copy must not be the
        // one migrated.
        keychain.storeKey("$otherStorageId.keyset", byteArrayOf(9))

        val client = ZSMClientBase(app, config)

        assertTrue(client.initialized)
        assertEquals("pong", client.invokeNativePing())
        // The keyset now sits under a key built from the consumer ID, not from a hashed storage
        // ID.
        assertArrayEquals(byteArrayOf(1, 2, 3), keychain.retrieveKey("zsm.$consumerId.keyset"))
        assertNull(keychain.retrieveKey("$legacyStorageId.keyset"))
        // The client is registered under the legacy installation ID it found, not a newly made
        // one.
        assertSame(client, ZSMInstanceRegistry.clients[legacyInstallationId.toString()])
    }

    @Test
    fun configureAppliesConsumerIdAndRejectsOneThatIsNotUuid() {
        val client = ZSMClientBase(app, ZSMConfig(configJson()))

        client.configure(ZSMConfig(configJson(consumerId = consumerId)))
        assertEquals(consumerId, client.config.consumerId)

        // A consumer ID that is not a UUID throws, and the earlier value stays in place.
        assertThrows(IllegalArgumentException::class.java) { client.config.consumerId = "alice" }
        assertEquals(consumerId, client.config.consumerId)

        val saved = ZSMConfig(configJson().put("passkey_allow_cloud_sync", false).put("requires_biometrics", true))
        // Round-trips the config through its JSON text, so both flags must survive toString.
        val reloaded = ZSMConfig(JSONObject(saved.toString()))
        assertFalse(reloaded.passkeyAllowCloudSync)
        assertTrue(reloaded.requiresBiometrics)
        // The older config refuses a JSON without its required keys.
        assertThrows(IllegalArgumentException::class.java) {
            com.jaldetra.zsm.ZSMConfig(JSONObject().put("host_url", "https://h").put("consumer_id", consumerId))
        }
    }

    @Test
    fun storageIsEncryptedWithKeystoreAndInMemoryWhenNotForced() {
        val client = ZSMClientBase(app, ZSMConfig(configJson(consumerId = consumerId)))
        val encrypted = com.jaldetra.zsm.await<StorageBase> { done -> SecureStorageFactory.getStorage(client) { s, _ -> done(s) } }
        assertTrue(encrypted is EncryptedStorage)

        // false overrides the automatic choice. The next fetch gives in-memory storage.
        SecureStorageFactory.forceEncryptedStorage = false
        val memory = com.jaldetra.zsm.await<StorageBase> { done -> SecureStorageFactory.getStorage(client) { s, _ -> done(s) } }
        assertTrue(memory is MemoryStorage)
    }

    @Test
    fun enclaveSignatureVerifiesWithStoredPublicKey() {
        val client = ZSMClientBase(app, ZSMConfig(configJson(consumerId = consumerId)))
        val storage = com.jaldetra.zsm.await<StorageBase> { done -> SecureStorageFactory.getStorage(client) { s, _ -> done(s) } }
        // The stored public key is X.509-encoded EC key bytes.
        val publicKey = java.security.KeyFactory.getInstance("EC")
            .generatePublic(java.security.spec.X509EncodedKeySpec(storage.credentials.publicKey))
        val digest = MessageDigest.getInstance("SHA-256").digest("hello".toByteArray())

        val signature = client.signMessageEnclave(digest)

        assertNotNull(signature)
        // NONEwithECDSA verifies over the bytes exactly as given. The 32-byte SHA-256 digest is
        // therefore signed as is, with no second hash.
        val verifier = Signature.getInstance("NONEwithECDSA").apply { initVerify(publicKey); update(digest) }
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun unbindAndFactoryResetClearStorage() {
        val client = ZSMClientBase(app, ZSMConfig(configJson(consumerId = consumerId)))
        val storage = com.jaldetra.zsm.await<StorageBase> { done -> SecureStorageFactory.getStorage(client) { s, _ -> done(s) } }
        val identityId = UUID.randomUUID().toString()
        storage.keyset = byteArrayOf(7)
        storage.identityId = identityId
        storage.webauthnCredential = "{}".toByteArray()
        // Setting the keyset on the shared storage is enough for the client to report a key.
        assertTrue(client.hasCryptographicKey)

        // Clearing credentials drops the identity-scoped copy too, and keeps the identity.
        storage.clearCredentials()
        assertNull(storage.webauthnCredential)
        assertEquals(identityId, storage.identityId)

        storage.webauthnCredential = "{}".toByteArray()
        // The unbind callback's third argument is the error, and null means the unbind succeeded.
        val unbound = com.jaldetra.zsm.await<ZSMError?> { done -> client.unbind { _, _, e -> done(e) } }
        assertNull(unbound)
        assertFalse(client.hasCryptographicKey)
        assertNull(storage.webauthnCredential)
        assertNull(storage.identityId)

        // A factory reset also drops a legacy installation ID, so the device rebinds under a new one.
        val legacyInstallationId = UUID.randomUUID()
        KeystoreSecretStorage(app).storeKey("installationID", legacyInstallationId.toString().toByteArray())
        // With the legacy entry in place, the installation ID is read from the "installationID"
        // keychain entry.
        assertEquals(legacyInstallationId, EncryptedStorage.getInstallationId(app))
        storage.keyset = byteArrayOf(8)
        storage.identityId = identityId
        val reset = com.jaldetra.zsm.await<Boolean> { done -> client.factoryReset { ok, _, _ -> done(ok) } }
        assertTrue(reset)
        assertNull(storage.keyset)
        assertFalse(client.hasCryptographicKey)
        assertNull(storage.identityId)
        // After the reset, a different installation ID is returned, so the legacy entry is gone.
        assertNotEquals(legacyInstallationId, EncryptedStorage.getInstallationId(app))
    }
}
