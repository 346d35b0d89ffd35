/*
 * Checks the keystore-backed storage helpers on a device prepared by deviceSetUp. It covers
 * KeystoreSecretStorage's store, retrieve and delete cycle, KeystoreTransaction's rules for save,
 * get, update and remove, and Base64URLHelper's round trip of bytes that need the URL-safe
 * alphabet.
 */
package com.jaldetra.zsm.utils

import com.jaldetra.zsm.KeystoreTransaction
import com.jaldetra.zsm.deviceSetUp
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreStorageTest {
    private val app = deviceSetUp()

    @Test
    fun secretStorageStoresEncryptedRetrievesAndDeletes() {
        val storage = KeystoreSecretStorage(app)

        assertTrue(storage.storeKey("alias", byteArrayOf(4, 5, 6)))
        // The value is kept in the ZSM_SECURE_STORAGE preferences under the alias itself, so the
        // stored text can be checked directly for the plain encoding.
        val raw = app.getSharedPreferences("ZSM_SECURE_STORAGE", 0).getString("alias", null)!!
        assertFalse(raw.contains("BAUG")) // base64 of the plain bytes
        assertArrayEquals(byteArrayOf(4, 5, 6), storage.retrieveKey("alias"))

        assertTrue(storage.deleteKey("alias"))
        assertFalse(storage.keyExists("alias"))
        assertNull(storage.retrieveKey("alias"))
    }

    @Test
    fun transactionSavesGetsUpdatesAndRemoves() {
        val store = KeystoreTransaction(app).apply { init(app) }

        store.save("token", "one")
        assertEquals("one", store["token"])
        // save refuses an existing key with IllegalAccessException. update is the way to
        // overwrite, and it returns the new value.
        assertThrows(IllegalAccessException::class.java) { store.save("token", "two") }

        assertEquals("two", store.update("token", "two"))
        // A second transaction on the same context reads the updated value, so the update outlives
        // the instance that made it.
        assertEquals("two", KeystoreTransaction(app).apply { init(app) }["token"])

        assertTrue(store.remove("token"))
        assertNull(store["token"])
        assertFalse("token" in store)

        // An entry whose keystore key is gone is replaced by an update, not refused.
        store.save("pin", "1")
        // Deletes the keystore entry under the same alias "pin", leaving the stored entry without
        // its key. An update from a transaction that skipped init then still returns the new
        // value.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("pin")
        assertEquals("2", KeystoreTransaction(app).update("pin", "2"))
    }

    @Test
    fun base64UrlDecodeReadsUrlSafeInput() {
        // These bytes were picked because their encoding contains both '-' and '_', which the
        // assertion checks before the round trip.
        val bytes = byteArrayOf(0xfb.toByte(), 0xff.toByte(), 0xbf.toByte(), 1)
        val encoded = Base64URLHelper.encodeDataToBase64URLString(bytes)
        assertTrue(encoded, '-' in encoded && '_' in encoded)
        assertArrayEquals(bytes, Base64URLHelper.decodeBase64URLString(encoded))
    }
}
