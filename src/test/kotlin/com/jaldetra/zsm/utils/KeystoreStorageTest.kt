package com.jaldetra.zsm.utils

import com.jaldetra.zsm.KeystoreTransaction
import com.jaldetra.zsm.deviceSetUp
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
        assertThrows(IllegalAccessException::class.java) { store.save("token", "two") }

        assertEquals("two", store.update("token", "two"))
        assertEquals("two", KeystoreTransaction(app).apply { init(app) }["token"])

        assertTrue(store.remove("token"))
        assertNull(store["token"])
        assertFalse("token" in store)
    }
}
