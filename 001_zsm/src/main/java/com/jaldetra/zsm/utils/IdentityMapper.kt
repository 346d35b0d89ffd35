/*
 * Keeps one identity ID per user ID in a private SharedPreferences file, keyed by PREFIX plus the
 * user ID, and can also look a user up from an identity ID. Store, forward lookup and remove
 * reject a blank user ID, and getUserId rejects a blank identity ID, by logging and returning
 * without reading or writing. Writes use apply(), so a later read in the same process already sees
 * them. clearAllMappings empties the whole file.
 */
package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences
import com.jaldetra.zsm.core.ZSMLogger

internal object IdentityMapper {
    private const val PREFS_NAME = "identity_mapper"
    private const val PREFIX = "identity_id_"

    fun storeIdentityId(context: Context, userId: String, identityId: String) {
        if (userId.isBlank() || identityId.isBlank()) {
            ZSMLogger.log("Cannot store empty userId or identityId")
            return
        }

        val prefs = getPreferences(context)
        prefs.edit().putString(PREFIX + userId, identityId).apply()
        ZSMLogger.log("Stored identity ID $identityId for user ID $userId")
    }

    fun getIdentityId(context: Context, userId: String): String? {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot lookup identity for empty userId")
            return null
        }

        val prefs = getPreferences(context)
        val identityId = prefs.getString(PREFIX + userId, null)
        if (identityId != null) {
            ZSMLogger.log("Retrieved identity ID $identityId for user ID $userId")
        } else {
            ZSMLogger.log("No identity ID found for user ID $userId")
        }
        return identityId
    }

    /**
     * Reverse lookup has no index. It scans every stored entry and returns the first match, so it
     * costs time in proportion to the number of users. If two user IDs map to the same identity
     * ID, the one returned depends on the map's iteration order.
     */
    fun getUserId(context: Context, identityId: String): String? {
        if (identityId.isBlank()) {
            ZSMLogger.log("Cannot lookup userId for empty identityId")
            return null
        }

        val prefs = getPreferences(context)
        val all = prefs.all
        for ((key, value) in all) {
            // Entries without the prefix, or with a non-string value, are skipped.
            if (key.startsWith(PREFIX) && value is String && value == identityId) {
                // Cutting off the prefix recovers the user ID: "identity_id_u1" minus its 12
                // prefix characters gives "u1".
                val userId = key.substring(PREFIX.length)
                ZSMLogger.log("Retrieved user ID $userId for identity ID $identityId")
                return userId
            }
        }
        ZSMLogger.log("No user ID found for identity ID $identityId")
        return null
    }

    fun removeIdentityId(context: Context, userId: String) {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot remove identity for empty userId")
            return
        }

        val prefs = getPreferences(context)
        prefs.edit().remove(PREFIX + userId).apply()
        ZSMLogger.log("Removed identity ID for user ID $userId")
    }

    /**
     * clear() removes every entry in the "identity_mapper" file, whatever its key.
     */
    fun clearAllMappings(context: Context) {
        val prefs = getPreferences(context)
        prefs.edit().clear().apply()
        ZSMLogger.log("Cleared all identity ID mappings")
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
