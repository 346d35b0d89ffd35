package com.jaldetra.zsm.core

import android.content.Context
import com.jaldetra.zsm.umfa.EnrollmentMapper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import com.jaldetra.zsm.utils.toUUID
import java.util.UUID

/**
 * Internal utility for migrating storage data from legacy storageId-prefixed keys
 * to the new zsm.{consumerId}.{suffix} format.
 *
 * This migration runs once to preserve existing enrollments when upgrading
 * to the new storage key format.
 *
 * Legacy key format: {storageId}.{consumerId}.keyset, {storageId}.hasKeyset, etc.
 * New key format: zsm.{consumerId}.keyset, etc.
 */
object LegacyStorageMigration {

    /**
     * Changing this key name makes migration run again on every install that already set the old
     * flag.
     */
    private const val MIGRATION_COMPLETE_KEY = "legacy_storage_migration_v2_complete"
    private const val LEGACY_INSTALLATION_ID_KEY = "installationID"

    /** Storage suffixes to migrate */
    private val KEY_SUFFIXES = listOf(
        "keyset",
        "hasKeyset",
        "webauthnState",
        "webauthnCredential",
        "identityId",
        "signingKey"
    )

    /**
     * Check if migration is needed and perform it if necessary.
     * Safe to call multiple times - will only migrate once.
     *
     * @param context Android context
     * @param config SDK configuration
     * @return true if migration was performed, false if already complete or not needed
     */
    @JvmStatic
    fun migrateIfNeeded(context: Context, config: ZSMConfig): Boolean {
        val prefs = context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)

        // Already migrated?
        if (prefs.getBoolean(MIGRATION_COMPLETE_KEY, false)) {
            ZSMLogger.log("[Migration] Already complete, skipping", level = LogLevel.DEBUG)
            return false
        }

        val keyStorage = KeystoreSecretStorage(context)

        // Check if we have a legacy installationID to work with
        val legacyInstallationIdData = keyStorage.retrieveKey(LEGACY_INSTALLATION_ID_KEY)
        // With no legacy installationID there is nothing to derive storageIds from, so the flag is
        // set and this path is never checked again.
        if (legacyInstallationIdData == null) {
            ZSMLogger.log("[Migration] No legacy installationID found, marking complete", level = LogLevel.DEBUG)
            prefs.edit().putBoolean(MIGRATION_COMPLETE_KEY, true).apply()
            return false
        }

        val legacyInstallationId = try {
            // A value that is not a UUID also ends migration for good, since no storageId can be
            // rebuilt from it.
            UUID.fromString(String(legacyInstallationIdData))
        } catch (e: Exception) {
            ZSMLogger.log("[Migration] Failed to parse legacy installationID, marking complete", level = LogLevel.WARN)
            prefs.edit().putBoolean(MIGRATION_COMPLETE_KEY, true).apply()
            return false
        }

        ZSMLogger.log("[Migration] Starting legacy storage migration", level = LogLevel.INFO)
        ZSMLogger.log("[Migration] Legacy installationId: $legacyInstallationId", level = LogLevel.DEBUG)

        var migratedCount = 0

        // Get all enrolled users from EnrollmentMapper
        val enrolledUserIds = EnrollmentMapper.listEnrolledUsers(context)
        ZSMLogger.log("[Migration] Found ${enrolledUserIds.size} enrolled users", level = LogLevel.DEBUG)

        // For each enrolled user, try to find their identityId
        for (userId in enrolledUserIds) {
            val enrollmentInfo = EnrollmentMapper.getEnrollment(context, userId) ?: continue
            // Users with no or a blank identityId are skipped, and the flag set below means they
            // are not retried.
            val consumerId = enrollmentInfo.identityId ?: continue
            if (consumerId.isBlank()) {
                ZSMLogger.log("[Migration] Skipping user $userId - no identityId", level = LogLevel.DEBUG)
                continue
            }

            // Try to migrate this user's storage
            val userMigrated = migrateUserStorage(
                context = context,
                config = config,
                legacyInstallationId = legacyInstallationId,
                consumerId = consumerId
            )

            if (userMigrated) {
                migratedCount++
                ZSMLogger.log("[Migration] Migrated storage for user $userId (identityId: $consumerId)", level = LogLevel.INFO)
            }
        }

        // Mark migration complete
        prefs.edit().putBoolean(MIGRATION_COMPLETE_KEY, true).apply()
        // The flag is set even when no user migrated; only resetMigrationFlag makes migration run
        // again.
        ZSMLogger.log("[Migration] Complete. Migrated $migratedCount users.", level = LogLevel.INFO)

        // True only when at least one user had a key moved.
        return migratedCount > 0
    }

    /**
     * Migrate storage for a single user from legacy format to new format.
     */
    private fun migrateUserStorage(
        context: Context,
        config: ZSMConfig,
        legacyInstallationId: UUID,
        consumerId: String
    ): Boolean {
        // Generate possible legacy storageIds to try
        val packageName = context.packageName
        // A null environment becomes an empty string, so the concatenations below still produce a
        // string to hash.
        val env = config.applicationEnvironment ?: ""
        val hostUrl = config.hostUrl

        // Three candidate storageIds are tried in this order for every suffix.
        val possibleStorageIds = listOf(
            // With consumerId
            (packageName + env + hostUrl + legacyInstallationId.toString() + consumerId).toUUID(),
            // Without consumerId
            (packageName + env + hostUrl + legacyInstallationId.toString()).toUUID(),
            // With applicationId instead of hostUrl
            (packageName + env + config.applicationId + legacyInstallationId.toString()).toUUID()
        )

        var migrated = false
        val keyStorage = KeystoreSecretStorage(context)
        val sharedPrefs = context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)

        // A suffix whose new keystore key already exists is left alone, so a rerun never replaces
        // migrated data.
        for (suffix in KEY_SUFFIXES) {
            val newKey = "zsm.$consumerId.$suffix"

            // Skip if new key already exists
            if (keyStorage.keyExists(newKey)) continue

            // Try each possible legacy storageId
            for (legacyStorageId in possibleStorageIds) {
                // Try pattern: {storageId}.{suffix}
                val legacyStorageKey = "$legacyStorageId.$suffix"
                // Try pattern: {storageId}.{consumerId}.{suffix}
                val legacyConsumerKey = "$legacyStorageId.$consumerId.$suffix"

                // Try to migrate from keystore
                for (legacyKey in listOf(legacyStorageKey, legacyConsumerKey)) {
                    val data = keyStorage.retrieveKey(legacyKey)
                    // Once an earlier storageId has filled newKey, later copies stay where they are.
                    if (data != null && !keyStorage.keyExists(newKey)) {
                        // Copy before delete, so a failure between the two leaves the data under
                        // the legacy key.
                        keyStorage.storeKey(newKey, data)
                        keyStorage.deleteKey(legacyKey)
                        ZSMLogger.log("[Migration] Migrated $suffix from $legacyKey to $newKey", level = LogLevel.DEBUG)
                        migrated = true
                        // Stops at the first pattern found for this storageId; the remaining
                        // storageIds are still tried, but no longer replace newKey.
                        break
                    }
                }

                // Also check SharedPreferences for data stored with consumerId
                val legacyPrefKey = "$legacyStorageId.$consumerId.$suffix"
                val legacyValue = sharedPrefs.getString(legacyPrefKey, null)
                // SharedPreferences is checked separately from the keystore, and an existing
                // newKey there is never replaced.
                if (legacyValue != null && !sharedPrefs.contains(newKey)) {
                    sharedPrefs.edit()
                        .putString(newKey, legacyValue)
                        .remove(legacyPrefKey)
                        .apply()
                    ZSMLogger.log("[Migration] Migrated SharedPrefs $suffix to $newKey", level = LogLevel.DEBUG)
                    migrated = true
                }
            }
        }

        return migrated
    }

    /**
     * Reset migration flag.
     */
    @JvmStatic
    fun resetMigrationFlag(context: Context) {
        val prefs = context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)
        // The next migrateIfNeeded call then scans again.
        prefs.edit().remove(MIGRATION_COMPLETE_KEY).apply()
        ZSMLogger.log("[Migration] Migration flag reset", level = LogLevel.DEBUG)
    }
}
