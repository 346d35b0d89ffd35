/*
 * Keeps string values in a private SharedPreferences file, each encrypted through KeystoreHelper
 * with its own Keystore key named after the entry key, and stored as a JSON object holding alias,
 * data and iv. The in-memory set TOC tracks the keys, and is itself stored, comma-joined and
 * encrypted, under the entry "KEYSTOREINDEX". init reads that entry back to refill the set. save
 * and remove keep the index in step by rewriting it through overwrite, and contains, overwrite and
 * update all read back through get. Without init, TOC starts empty.
 */
package com.jaldetra.zsm

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.jaldetra.zsm.utils.KeystoreHelper
import org.json.JSONObject

/*
Functions that enable the functionality of a hardware-backed KeyStore, or SSKS.
Written for Android, and implemented in Kotlin. 
*/

class KeystoreTransaction constructor(application: Application) {
    private val SP_NAME = "__encrypted_data"

    /**
     * Lazy, so the file is opened on first access with whatever application is set then; an init
     * that runs before any read takes effect here.
     */
    private val sp: SharedPreferences by lazy {
        this.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    private var TOC: MutableSet<String> = mutableSetOf()

    /**
     * Counts the index key too: after save("a", "1") on an empty set, TOC holds "a" and
     * "KEYSTOREINDEX", because writing the index goes through save.
     */
    val count: Int
        get() = TOC.count()

    val entries: String
        get() = TOC.joinToString(", ")

    @Throws(Exception::class)
    fun init(application: Application): Set<String> {
        try {
            this.application = application
            val keystoreIndex = get("KEYSTOREINDEX")
            // A missing index leaves TOC as it was. Errors from get, including the flush it
            // triggers, surface here as one generic Exception.
            if (keystoreIndex != null) TOC.addAll(keystoreIndex.split(','))
            initialized = true
            return TOC
        } catch (err: Exception) {
            initialized = false
            throw Exception("Unable to initialize hardware-backed KeyStore! Details:\n $err")
        }
    }

    /** Empties all entries in the KeyStore, and returns confirmation as a Boolean */
    @Throws(StackOverflowError::class)
    fun flush(): Boolean {
        try {
            // Each key leaves TOC before remove runs, so remove finds it absent and only deletes
            // the stored entry, without rewriting the index per element.
            while (!TOC.isEmpty()) {
                val key = TOC.elementAt(0)
                TOC.remove(key)
                remove(key)
            }
            TOC.removeAll { it.isNotBlank() }
            remove("KEYSTOREINDEX")
            return true
        } catch (err: StackOverflowError) {
            throw StackOverflowError(
                    "Invalid Store Index addressed while emptying keystore! Details:\n$err"
            )
        }
    }

    operator fun get(alias: String): String? {
        // A key with no stored entry returns null without touching the Keystore.
        val entry: String =
                sp.getString(alias, null)
                        ?: return null
        val decryptionSecret: DecryptionSecret
        // A missing alias, iv or data field makes getString throw, and that is not caught here.
        with(JSONObject(entry)) {
            val keyAlias = getString("alias")
            val iv = getString("iv")
            val data = getString("data")
            decryptionSecret = DecryptionSecret(keyAlias, data, iv)
        }

        return try {
            KeystoreHelper.decrypt(decryptionSecret).data
        } catch (err: Exception) {
            // Failing to decrypt any one entry wipes every entry and the index, not only this one.
            flush()
            null
        }
    }

    operator fun contains(key: String): Boolean {
        return get(key) != null
    }

    fun save(key: String, value: String): DecryptionSecret {
        // Only the stored entry is checked, so a key listed in TOC but without an entry can still
        // be saved.
        if (sp.contains(key))
                throw IllegalAccessException(
                        "The KeyStore alias '$key' already exists, and therefore cannot be saved to!"
                )

        // The index is rewritten only for keys new to TOC. The index key itself is added to TOC
        // here but never rewrites itself.
        if (TOC.indexOf(key) == -1) {
            TOC.add(key)
            if (key != "KEYSTOREINDEX") {
                overwrite("KEYSTOREINDEX", TOC.joinToString(","))
            }
        }
        val encrypted = KeystoreHelper.encrypt(EncryptionSecret(key, value))
        val json = JSONObject()
        with(json) {
            put("alias", encrypted.alias)
            put("data", encrypted.data)
            put("iv", encrypted.iv)
        }
        // apply updates the in-memory map at once, so the get in overwrite already sees this
        // value.
        sp.edit().putString(key, json.toString()).apply()
        return encrypted
    }

    fun remove(key: String): Boolean {
        // The entry is deleted even when the key is not in TOC; the result reports only TOC
        // membership.
        sp.edit().remove(key).apply()
        val keyPos = TOC.indexOf(key)
        if (keyPos != -1) {
            TOC.remove(key)
            if (key != "KEYSTOREINDEX") {
                overwrite("KEYSTOREINDEX", TOC.joinToString(","))
            }
            return true
        } else return false
    }

    fun overwrite(key: String, value: String): String? {
        // remove comes first because save rejects keys that already exist. The stored entry is
        // checked, not its decryption, so one that no longer decrypts is removed as well.
        if (sp.contains(key)) this.remove(key)
        this.save(key, value)
        return this.get(key)
    }

    fun update(key: String, value: String): String? {
        val outdatedValue = this.get(key)
        // Compares decrypted values, so an equal value causes no new key or write.
        if (outdatedValue != value) {
            this.overwrite(key, value)
        }
        return this.get(key)
    }

    private var application: Application = application

    /**
     * Set only by init: true after the index loads, false when it fails.
     */
    public var initialized = false
}
