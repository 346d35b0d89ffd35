package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.IdentityMapper
import java.util.UUID

/**
 * User enrollment registry manager
 * 
 * Lists registered users from the FIDO2 consumer IDs and the identity mappings
 * stored in SharedPreferences, without requiring a backend call.
 * 
 * @param context Application context
 * @param consumerIdProvider Lambda to get list of FIDO2 consumer IDs (UUIDs)
 */
class UMFAUserRegistry(
    private val context: Context,
    private val consumerIdProvider: () -> List<UUID>
) {

    /**
     * Lists all registered users
     * 
     * Maps FIDO2 consumer IDs to user IDs; if there are no consumer IDs,
     * falls back to the user IDs of the stored identity mappings.
     * 
     * @return List of user IDs as strings
     */
    fun listRegisteredUsers(): List<String> {
        val userIds = mutableListOf<String>()
        
        try {
            ZSMLogger.log("[UMFARegistry] ====== Starting listRegisteredUsers() ======")
            
            // Debug: Check all SharedPreferences
            debugAllSharedPreferences()
            
            // 1. Get FIDO2 consumer IDs
            val consumerIds = consumerIdProvider()
            ZSMLogger.log("[UMFARegistry] Found ${consumerIds.size} consumer IDs from FIDO2 layer: $consumerIds")
            
            // 2. Migrate existing identity mappings and clean up metadata entries
            val consumerIdStrings = consumerIds.map { it.toString() }
            // Runs before the mappings are read in step 3, so the mappings reflect any change it
            // makes to the identity_mapper preferences.
            migrateLegacyIdentityMappings(consumerIdStrings)
            // apply() updates the in-memory preferences at once, so the metadata keys removed here
            // are already gone when getStoredIdentityMappings() reads the same file just below.
            cleanupMetadataEntries() // Clean up mixed credential metadata
            
            // 3. Check identity mappings
            ZSMLogger.log("[UMFARegistry] Checking identity mappings...")
            val identityMappings = getStoredIdentityMappings()
            ZSMLogger.log("[UMFARegistry] Found ${identityMappings.size} identity mappings: $identityMappings")
            
            // The fallback returns the user IDs of the identity_mapper preferences rather than
            // values resolved through EnrollmentMapper.
            if (consumerIds.isEmpty()) {
                ZSMLogger.log("[UMFARegistry] No consumer IDs found - falling back to identity mappings")
                
                // If FIDO2 returned nothing, fall back to identity mappings
                if (identityMappings.isNotEmpty()) {
                    ZSMLogger.log("[UMFARegistry] Returning userIds from identity mappings: ${identityMappings.keys}")
                    // Returns early, so the final summary log below is written only on the
                    // consumer-ID path.
                    return identityMappings.keys.toList()
                } else {
                    ZSMLogger.log("[UMFARegistry] No identity mappings found either!")
                    return emptyList()
                }
            } else {
                // 4. Map each consumer/identity ID to a user ID
                ZSMLogger.log("[UMFARegistry] Mapping ${consumerIds.size} identity IDs to user IDs...")
                // Each ID adds at most one user ID. IDs with no match add nothing, and duplicates
                // are kept if two IDs resolve to the same user.
                for (identityIdUuid in consumerIds) {
                    // A failure here skips only this ID; the loop goes on with the rest.
                    try {
                        val identityId = identityIdUuid.toString()
                        ZSMLogger.log("[UMFARegistry] Processing identity_id: $identityId")
                        
                        // Get userId from identity ID using proper mapping
                        val userId = EnrollmentMapper.getUserId(context, identityId)
                        if (userId != null) {
                            ZSMLogger.log("[UMFARegistry] ✓ Mapped identity_id $identityId to userId $userId")
                            userIds.add(userId)
                        } else {
                            ZSMLogger.log("[UMFARegistry] ✗ No userId mapping found for identity_id $identityId")
                            
                            // Try reverse lookup: check if this identityId matches any userId mapping
                            for ((storedUserId, storedIdentityId) in identityMappings) {
                                if (storedIdentityId == identityId) {
                                    ZSMLogger.log("[UMFARegistry] ✓ Found reverse mapping: $identityId -> $storedUserId")
                                    userIds.add(storedUserId)
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        ZSMLogger.log("[UMFARegistry] ✗ Error mapping identity_id $identityIdUuid: ${e.message}")
                    }
                }
            }
            
            ZSMLogger.log("[UMFARegistry] ====== Final Result: ${userIds.size} userIds: $userIds ======")
        } catch (e: Exception) {
            ZSMLogger.log("[UMFARegistry] ✗ Error in listRegisteredUsers: ${e.message}")
            e.printStackTrace()
        }
        
        return userIds
    }
    
    /**
     * Debug method to show all SharedPreferences keys
     */
    private fun debugAllSharedPreferences() {
        try {
            val preferencesToCheck = listOf(
                "ZSM",
                "ZSM_SECURE_STORAGE", 
                "identity_mapper",
                "credential_mappings"
            )
            
            // Each file is read in its own try, so one unreadable file does not stop the others
            // from being logged.
            for (prefsName in preferencesToCheck) {
                try {
                    val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    val allEntries = prefs.all
                    
                    ZSMLogger.log("[UMFARegistry] SharedPreferences '$prefsName' has ${allEntries.size} entries:")
                    for (entry in allEntries.entries) {
                        val key = entry.key
                        // Values may hold secrets, so only keys are logged
                        ZSMLogger.log("[UMFARegistry]   $key = <redacted>")
                    }
                } catch (e: Exception) {
                    ZSMLogger.log("[UMFARegistry] Error reading SharedPreferences '$prefsName': ${e.message}")
                }
            }
        } catch (e: Exception) {
            ZSMLogger.log("[UMFARegistry] Error in debugAllSharedPreferences: ${e.message}")
        }
    }
    
    /**
     * Get stored identity mappings from SharedPreferences, as user ID to identity ID
     */
    private fun getStoredIdentityMappings(): Map<String, String> {
        val mappings = mutableMapOf<String, String>()
        
        try {
            // Check the identity_mapper SharedPreferences
            val identityPrefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
            val allPrefs = identityPrefs.all
            
            ZSMLogger.log("[UMFARegistry] Identity mapper SharedPreferences has ${allPrefs.size} entries")
            
            // Only String values under a user's "identity_id_" key count as mappings; storage
            // entries, sets, numbers and booleans in the same file are skipped.
            for ((key, value) in allPrefs) {
                if (value is String && key.startsWith("identity_id_") && !key.startsWith("identity_id_storage_")) {
                    mappings[key.removePrefix("identity_id_")] = value
                    ZSMLogger.log("[UMFARegistry] Found identity mapping: $key -> $value")
                }
            }
            
            // Also check the main ZSM preferences for any identity data
            val zsmPrefs = context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)
            val zsmAllPrefs = zsmPrefs.all
            
            // This pass only logs keys containing "identity"; nothing from the ZSM file is added
            // to the result.
            for ((key, value) in zsmAllPrefs) {
                if (key.contains("identity") && value is String) {
                    ZSMLogger.log("[UMFARegistry] Found potential identity data in ZSM prefs: $key -> $value")
                }
            }
            
        } catch (e: Exception) {
            ZSMLogger.log("[UMFARegistry] Error reading identity mappings: ${e.message}")
        }
        
        // Empty if the file has no String entries or if reading it failed.
        return mappings
    }
    
    /**
     * Check and fix legacy identity mappings for existing enrolled users
     */
    private fun migrateLegacyIdentityMappings(consumerIds: List<String>) {
        try {
            val identityPrefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
            // A snapshot taken once before the loop; writes made inside the loop are not seen by
            // later iterations.
            val allMappings = identityPrefs.all
            
            for (consumerId in consumerIds) {
                // Check if correct storage mapping exists
                val existingStorageMapping = IdentityMapper.getIdentityId(context, "storage_$consumerId")
                // With no storage mapping at all, the search below runs the same as for an
                // incorrect one.
                if (existingStorageMapping != null) {
                    // Check if storage mapping points to correct user
                    val userIdentityId = IdentityMapper.getIdentityId(context, existingStorageMapping)
                    // The mapping is accepted only when looking up its target gives back this same
                    // consumer ID.
                    if (userIdentityId == consumerId) {
                        ZSMLogger.log("[UMFARegistry] Storage mapping verified correct: $consumerId -> $existingStorageMapping")
                        continue // Correct storage mapping exists, no migration needed
                    } else {
                        ZSMLogger.log("[UMFARegistry] Storage mapping incorrect, will fix: $consumerId -> $existingStorageMapping (should map to identity $userIdentityId)")
                    }
                }
                
                // Try to find the correct user who has this consumerId as their identity_id
                var foundCorrectUser: String? = null
                
                for ((key, value) in allMappings) {
                    // Keys containing "storage_" are excluded so storage entries are not taken for
                    // user entries.
                    if (key.startsWith("identity_id_") && !key.contains("storage_")) {
                        // 12 is the length of "identity_id_", so "identity_id_u1" gives "u1".
                        val potentialUserId = key.substring(12) // Remove "identity_id_" prefix
                        
                        // The first matching key wins; the loop stops there.
                        if (value is String && value == consumerId) {
                            // Found the correct user! This user has consumerId as their identity_id
                            foundCorrectUser = potentialUserId
                            break
                        }
                    }
                }
                
                // When no user matches, an existing storage mapping is left unchanged, even one
                // found incorrect above.
                if (foundCorrectUser != null) {
                    // Store the correct storage mapping: consumerId -> correctUserId
                    IdentityMapper.storeIdentityId(context, "storage_$consumerId", foundCorrectUser)
                    ZSMLogger.log("[UMFARegistry] MIGRATION: Fixed storage mapping: $consumerId -> $foundCorrectUser")
                } else {
                    ZSMLogger.log("[UMFARegistry] MIGRATION: No user found with identity_id=$consumerId")
                }
            }
        } catch (e: Exception) {
            ZSMLogger.log("[UMFARegistry] Error in migration: ${e.message}")
        }
    }
    
    /**
     * Clean up any metadata entries that got stored as mixed credential metadata
     */
    private fun cleanupMetadataEntries() {
        try {
            // Get the SharedPreferences where identity mappings are stored
            val identityPrefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
            val editor = identityPrefs.edit()
            var cleaned = false
            
            // Get all entries and remove metadata entries
            for (key in identityPrefs.all.keys) {
                if (key.contains("_metadata_")) {
                    editor.remove(key)
                    ZSMLogger.log("[UMFARegistry] CLEANUP: Removed metadata entry: $key")
                    cleaned = true
                }
            }
            
            // apply() is skipped when nothing matched, avoiding a needless write.
            if (cleaned) {
                editor.apply()
                ZSMLogger.log("[UMFARegistry] CLEANUP: Completed metadata cleanup")
            }
        } catch (e: Exception) {
            ZSMLogger.log("[UMFARegistry] Error in cleanup: ${e.message}")
        }
    }
}
