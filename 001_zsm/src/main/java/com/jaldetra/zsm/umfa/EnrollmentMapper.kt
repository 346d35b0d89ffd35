package com.jaldetra.zsm.umfa

import android.content.Context
import android.content.SharedPreferences
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import org.json.JSONObject

/**
 * Manages local mapping between userId and enrollment information.
 *
 * Uses SharedPreferences with Android Keystore backup for recovery.
 *
 * ## Storage Strategy
 * - **Primary**: SharedPreferences for fast access during normal operation
 * - **Backup**: Keystore-backed storage, used when SharedPreferences has no entry
 *
 * ## Purpose
 * Provides local lookup of enrollment state (userId ↔ identityId, credential state, etc.).
 */
object EnrollmentMapper {

    private const val PREFS_NAME = "enrollment_mapper"
    private const val PREFIX = "enrollment_"
    private const val KEYSTORE_PREFIX = "enrollment_backup_"

    /**
     * Stores or updates enrollment information for a user with Keystore backup.
     *
     * @param context Application context
     * @param enrollmentInfo The enrollment information to store
     */
    fun storeEnrollment(context: Context, enrollmentInfo: UserEnrollmentInfo) {
        // Rejecting blank IDs keeps a bare "enrollment_" key out of both stores, which
        // listEnrolledUsers would otherwise report as an empty user ID.
        if (enrollmentInfo.userId.isBlank()) {
            ZSMLogger.log(
                "[EnrollmentMapper] Cannot store enrollment for empty userId",
                level = LogLevel.WARN
            )
            return
        }

        val jsonString = enrollmentInfo.toJSON().toString()

        // 1. Primary storage: SharedPreferences (fast access)
        val prefs = getPreferences(context)
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a
        // getEnrollment call right after this sees the new value.
        prefs.edit().putString("$PREFIX${enrollmentInfo.userId}", jsonString).apply()

        // 2. Backup to Keystore
        try {
            val secretStorage = KeystoreSecretStorage(context)
            // This is the same JSON as the primary copy, encoded as UTF-8 to match the decoding in
            // getEnrollment.
            secretStorage.storeKey("$KEYSTORE_PREFIX${enrollmentInfo.userId}", jsonString.toByteArray(Charsets.UTF_8))
            ZSMLogger.log(
                "[EnrollmentMapper] Stored enrollment with Keystore backup for user ${enrollmentInfo.userId}",
                level = LogLevel.TRACE
            )
        } catch (e: Exception) {
            ZSMLogger.log(
                "[EnrollmentMapper] Keystore backup failed (non-fatal): ${e.message}",
                level = LogLevel.WARN
            )
            // Keystore backup failure is non-fatal - SharedPreferences storage still succeeded
        }

        ZSMLogger.log(
            "[EnrollmentMapper] Stored enrollment for user ${enrollmentInfo.userId}: " +
            "state=${enrollmentInfo.state}, identityId=${enrollmentInfo.identityId}",
            level = LogLevel.TRACE
        )
    }

    /**
     * Retrieves enrollment information for a user by userId.
     * Recovery chain: SharedPreferences → Keystore
     *
     * @param context Application context
     * @param userId The user ID to look up
     * @return UserEnrollmentInfo if found, null otherwise
     */
    fun getEnrollment(context: Context, userId: String): UserEnrollmentInfo? {
        if (userId.isBlank()) {
            ZSMLogger.log(
                "[EnrollmentMapper] Cannot lookup enrollment for empty userId",
                level = LogLevel.WARN
            )
            return null
        }

        val prefs = getPreferences(context)
        // The Keystore is read only when no entry exists here, so an entry that is present but
        // unparsable is not replaced by the backup.
        var jsonString = prefs.getString("$PREFIX$userId", null)

        // Fallback to Keystore backup if SharedPreferences has no entry
        if (jsonString == null) {
            try {
                val secretStorage = KeystoreSecretStorage(context)
                val backupData = secretStorage.retrieveKey("$KEYSTORE_PREFIX$userId")
                if (backupData != null) {
                    jsonString = backupData.toString(Charsets.UTF_8)
                    ZSMLogger.log(
                        "[EnrollmentMapper] RECOVERED enrollment from Keystore for user $userId",
                        level = LogLevel.INFO
                    )
                    // Restore to SharedPreferences for fast access
                    prefs.edit().putString("$PREFIX$userId", jsonString).apply()
                    ZSMLogger.log(
                        "[EnrollmentMapper] Restored enrollment to SharedPreferences",
                        level = LogLevel.TRACE
                    )
                }
            } catch (e: Exception) {
                ZSMLogger.log(
                    "[EnrollmentMapper] Keystore recovery failed: ${e.message}",
                    level = LogLevel.WARN
                )
            }
        }

        if (jsonString != null) {
            // A parse failure returns null just as if no entry existed, so updateEnrollment then
            // starts from a default and overwrites the unreadable entry in both stores.
            return try {
                val json = JSONObject(jsonString)
                val enrollment = UserEnrollmentInfo.fromJSON(json)
                ZSMLogger.log(
                    "[EnrollmentMapper] Retrieved enrollment for user $userId: state=${enrollment.state}",
                    level = LogLevel.TRACE
                )
                enrollment
            } catch (e: Exception) {
                ZSMLogger.log(
                    "[EnrollmentMapper] Error parsing enrollment for user $userId: ${e.message}",
                    level = LogLevel.ERROR
                )
                null
            }
        }

        ZSMLogger.log(
            "[EnrollmentMapper] No enrollment found for user $userId (checked SharedPrefs and Keystore)",
            level = LogLevel.TRACE
        )
        return null
    }

    /**
     * Updates enrollment information for a user.
     *
     * @param context Application context
     * @param userId The user ID to update
     * @param update Function to modify the enrollment info
     */
    fun updateEnrollment(context: Context, userId: String, update: (UserEnrollmentInfo) -> UserEnrollmentInfo) {
        // A missing or unreadable entry is replaced by a default holding only userId, so update
        // always receives an object; the result is written to both SharedPreferences and Keystore.
        val existing = getEnrollment(context, userId) ?: UserEnrollmentInfo(userId = userId)
        val updated = update(existing)
        storeEnrollment(context, updated)
    }

    /**
     * Gets the identity ID for a given user ID.
     * Convenience method that extracts just the identity ID from enrollment info.
     *
     * @param context Application context
     * @param userId The user ID to look up
     * @return The identity ID if found, null otherwise
     */
    fun getIdentityId(context: Context, userId: String): String? {
        return getEnrollment(context, userId)?.identityId
    }

    /**
     * Gets the user ID for a given identity ID (reverse lookup).
     *
     * Searches all enrollment entries to find a match.
     * This is a linear search, so should be used sparingly.
     *
     * @param context Application context
     * @param identityId The identity ID to look up
     * @return The user ID if found, null otherwise
     */
    fun getUserId(context: Context, identityId: String): String? {
        if (identityId.isBlank()) {
            ZSMLogger.log(
                "[EnrollmentMapper] Cannot lookup userId for empty identityId",
                level = LogLevel.WARN
            )
            return null
        }

        val prefs = getPreferences(context)
        val allEntries = prefs.all

        // Only SharedPreferences is scanned, so a user whose entry exists only in the Keystore
        // backup is not found until getEnrollment restores it. If several entries carry the same
        // identityId, the first hit in the map's unspecified iteration order wins.
        for ((key, value) in allEntries) {
            if (key.startsWith(PREFIX) && value is String) {
                try {
                    val json = JSONObject(value)
                    // Entries without an "identity_id" field yield null, which never equals the
                    // non-blank argument.
                    val storedIdentityId = json.optString("identity_id", null)
                    if (storedIdentityId == identityId) {
                        // For example, key "enrollment_u1" gives user ID "u1".
                        val userId = key.substring(PREFIX.length)
                        ZSMLogger.log(
                            "[EnrollmentMapper] Retrieved user ID $userId for identity ID $identityId",
                            level = LogLevel.TRACE
                        )
                        return userId
                    }
                } catch (e: Exception) {
                    // Skip invalid JSON entries
                    continue
                }
            }
        }

        ZSMLogger.log(
            "[EnrollmentMapper] No user ID found for identity ID $identityId",
            level = LogLevel.TRACE
        )
        return null
    }

    /**
     * Removes enrollment information for a user.
     *
     * @param context Application context
     * @param userId The user ID whose enrollment should be removed
     */
    fun removeEnrollment(context: Context, userId: String) {
        if (userId.isBlank()) {
            ZSMLogger.log(
                "[EnrollmentMapper] Cannot remove enrollment for empty userId",
                level = LogLevel.WARN
            )
            return
        }

        val prefs = getPreferences(context)
        // Both copies are removed; dropping only the preference would let the next getEnrollment
        // restore the user from the Keystore.
        prefs.edit().remove("$PREFIX$userId").apply()

        // Also remove from Keystore backup
        try {
            val secretStorage = KeystoreSecretStorage(context)
            secretStorage.deleteKey("$KEYSTORE_PREFIX$userId")
        } catch (e: Exception) {
            ZSMLogger.log(
                "[EnrollmentMapper] Keystore cleanup failed (non-fatal): ${e.message}",
                level = LogLevel.WARN
            )
        }

        ZSMLogger.log(
            "[EnrollmentMapper] Removed enrollment for user $userId",
            level = LogLevel.TRACE
        )
    }

    /**
     * Lists all enrolled users.
     *
     * @param context Application context
     * @return List of user IDs that have enrollments stored
     */
    fun listEnrolledUsers(context: Context): List<String> {
        val prefs = getPreferences(context)
        val allEntries = prefs.all
        // Only SharedPreferences keys are listed, so users held only in the Keystore backup are
        // missing until a getEnrollment call restores them.
        val userIds = allEntries.keys
            .filter { it.startsWith(PREFIX) }
            .map { it.substring(PREFIX.length) }

        ZSMLogger.log(
            "[EnrollmentMapper] Found ${userIds.size} enrolled users",
            level = LogLevel.TRACE
        )

        return userIds
    }

    /**
     * Clears all mappings from local storage.
     *
     * **Warning**: Does NOT clear the Keystore backup.
     *
     * @param context Application context
     */
    fun clearAllMappings(context: Context) {
        val prefs = getPreferences(context)
        // Because the Keystore copies remain, a later getEnrollment for any cleared user recovers
        // that entry and saves it again.
        prefs.edit().clear().apply()

        ZSMLogger.log(
            "[EnrollmentMapper] Cleared all enrollment mappings",
            level = LogLevel.TRACE
        )
    }

    /**
     * Migrates enrollment data from IdentityMapper and CredentialManager.
     *
     * Reconstructs enrollment info from existing stored data for users
     * that have no enrollment entry yet.
     *
     * @param context Application context
     * @param credentialManager The credential manager to query credential states
     */
    fun migrateFromLegacyStorage(
        context: Context,
        credentialManager: CredentialManager
    ) {
        ZSMLogger.log(
            "[EnrollmentMapper] Starting migration from legacy IdentityMapper storage",
            level = LogLevel.INFO
        )

        val identityPrefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
        val allEntries = identityPrefs.all
        var migratedCount = 0

        for ((key, value) in allEntries) {
            if (key.startsWith("identity_id_") && value is String) {
                // For example, key "identity_id_u1" gives user ID "u1"; the preference value is
                // the identity ID.
                val userId = key.substring("identity_id_".length)
                val identityId = value

                // Check if already migrated
                if (getEnrollment(context, userId) != null) {
                    ZSMLogger.log(
                        "[EnrollmentMapper] User $userId already migrated, skipping",
                        level = LogLevel.TRACE
                    )
                    continue
                }

                // Get credential IDs from CredentialManager
                val mpcCredentialId = credentialManager.getCredential(userId, CredentialManager.CredentialType.MPC)
                val passkeyCredentialId = credentialManager.getCredential(userId, CredentialManager.CredentialType.PASSKEY)

                // Determine credential state
                val credentialState = when {
                    // This is the same rule as CredentialManager.getCredentialState, since
                    // hasCredential is a non-null check on the same lookup; BOTH is tested first.
                    mpcCredentialId != null && passkeyCredentialId != null -> CredentialManager.CredentialState.BOTH
                    mpcCredentialId != null -> CredentialManager.CredentialState.MPC_ONLY
                    passkeyCredentialId != null -> CredentialManager.CredentialState.PASSKEY_ONLY
                    else -> CredentialManager.CredentialState.NONE
                }

                // Create enrollment info and store it
                val enrollmentInfo = UserEnrollmentInfo(
                    userId = userId,
                    identityId = identityId,
                    mpcCredentialId = mpcCredentialId,
                    passkeyCredentialId = passkeyCredentialId,
                    state = credentialState
                )

                storeEnrollment(context, enrollmentInfo)
                migratedCount++

                ZSMLogger.log(
                    "[EnrollmentMapper] Migrated user $userId: identityId=$identityId, state=$credentialState",
                    level = LogLevel.TRACE
                )
            }
        }

        ZSMLogger.log(
            "[EnrollmentMapper] Migration complete: $migratedCount users migrated",
            level = LogLevel.INFO
        )
    }

    /**
     * Gets the SharedPreferences instance.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the file readable only by this app's UID.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
