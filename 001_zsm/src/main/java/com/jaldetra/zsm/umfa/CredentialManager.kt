package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.CredentialMapper

/**
 * Manages user credential data for MPC and Passkeys credentials with persistent storage.
 *
 * **STORAGE MODEL**:
 * - Uses the CredentialMapper utility to persist credential IDs
 * - Changes are synced to EnrollmentMapper
 *
 * This manager tracks which user IDs have credentials of each type and provides
 * state comparison for PasskeysPlus enrollment.
 *
 * @param context Android application context used for storage access
 */
class CredentialManager(private val context: Context) {

    /**
     * Enum representing the state of credentials for a user.
     */
    enum class CredentialState {
        /** User has no credentials enrolled */
        NONE,

        /** User has only MPC credential (no Passkey) */
        MPC_ONLY,

        /** User has only Passkey credential (no MPC) */
        PASSKEY_ONLY,

        /** User has both MPC and Passkey credentials (PasskeysPlus complete) */
        BOTH
    }

    /**
     * Enum representing credential types.
     */
    enum class CredentialType {
        /** MPC credential */
        MPC,

        /** Passkey credential */
        PASSKEY
    }

    /**
     * Get storage key for credential type. MPC credentials are stored under the plain
     * userId, passkey credentials under "pk:" + userId.
     */
    private fun getStorageKey(userId: String, type: CredentialType): String {
        // Distinct keys let one user hold both credential types in the same CredentialMapper
        // store; for userId "u1" the MPC ID sits under "u1" and the passkey ID under "pk:u1".
        return when (type) {
            CredentialType.MPC -> userId
            CredentialType.PASSKEY -> "pk:$userId"
        }
    }

    /**
     * Checks if a user has a specific type of credential enrolled.
     *
     * Checks persistent storage to see if a credential ID is stored for the user.
     *
     * @param userId The user ID to check
     * @param type The type of credential to check for
     * @return true if the user has the specified credential type enrolled, false otherwise
     */
    fun hasCredential(userId: String, type: CredentialType): Boolean {
        val storageKey = getStorageKey(userId, type)
        val credentialId = CredentialMapper.getCredentialId(context, storageKey)
        // Only a null lookup means absent; any stored string counts as enrolled.
        val exists = credentialId != null
        ZSMLogger.log(
            "[CredentialManager] hasCredential check: userId=$userId, type=$type, " +
            "storageKey=$storageKey, exists=$exists",
            level = LogLevel.TRACE
        )
        return exists
    }

    /**
     * Gets the stored credential ID for a user.
     *
     * @param userId The user ID to look up
     * @param type The type of credential to retrieve
     * @return The credential ID if found, null otherwise
     */
    fun getCredential(userId: String, type: CredentialType): String? {
        val storageKey = getStorageKey(userId, type)
        return CredentialMapper.getCredentialId(context, storageKey)
    }

    /**
     * Stores a credential ID for a user.
     *
     * The credential ID is normalized when possible and stored in
     * persistent storage for future lookups.
     *
     * @param userId The user ID to store credential for
     * @param credentialId The credential identifier
     * @param type The type of credential being stored
     */
    fun storeCredential(userId: String, credentialId: String, type: CredentialType) {
        val storageKey = getStorageKey(userId, type)
        // When normalization yields null the raw ID is kept, and the same value goes to
        // CredentialMapper and EnrollmentMapper so both stores agree; getCredential later returns
        // this form, not the caller's input.
        val normalizedId = RelyingParty.normalizeCredentialId(credentialId) ?: credentialId
        CredentialMapper.storeCredentialId(context, storageKey, normalizedId)
        ZSMLogger.log(
            "[CredentialManager] Stored ${type.name} credential for user: $userId",
            level = LogLevel.TRACE
        )

        // Sync to EnrollmentMapper
        val newState = getCredentialState(userId)
        // newState was read after the write above, so it already counts the credential just
        // stored. The copy keeps every other enrollment field, such as identityId, and replaces
        // only this type's ID and the state.
        EnrollmentMapper.updateEnrollment(context, userId) { enrollment ->
            when (type) {
                CredentialType.MPC -> enrollment.copy(
                    mpcCredentialId = normalizedId,
                    state = newState
                )
                CredentialType.PASSKEY -> enrollment.copy(
                    passkeyCredentialId = normalizedId,
                    state = newState
                )
            }
        }
        ZSMLogger.log(
            "[CredentialManager] Synced ${type.name} credential to EnrollmentMapper",
            level = LogLevel.TRACE
        )
    }

    /**
     * Removes a credential for a user.
     *
     * Removes the credential ID from persistent storage and syncs the change.
     *
     * @param userId The user ID to remove credential for
     * @param type The type of credential to remove
     */
    fun removeCredential(userId: String, type: CredentialType) {
        val storageKey = getStorageKey(userId, type)
        CredentialMapper.removeCredentialId(context, storageKey)
        ZSMLogger.log(
            "[CredentialManager] Removed ${type.name} credential for user: $userId",
            level = LogLevel.TRACE
        )

        // Sync to EnrollmentMapper
        val newState = getCredentialState(userId)
        // newState was computed after removeCredentialId, so it reflects the remaining credential;
        // for example, removing MPC from BOTH yields PASSKEY_ONLY.
        EnrollmentMapper.updateEnrollment(context, userId) { enrollment ->
            when (type) {
                CredentialType.MPC -> enrollment.copy(
                    mpcCredentialId = null,
                    state = newState
                )
                CredentialType.PASSKEY -> enrollment.copy(
                    passkeyCredentialId = null,
                    state = newState
                )
            }
        }
        ZSMLogger.log(
            "[CredentialManager] Synced ${type.name} credential removal to EnrollmentMapper",
            level = LogLevel.TRACE
        )
    }

    /**
     * Gets the current credential state for a user.
     *
     * @param userId The user ID to get state for
     * @return The current credential state for the user
     */
    fun getCredentialState(userId: String): CredentialState {
        val hasMPC = hasCredential(userId, CredentialType.MPC)
        val hasPasskey = hasCredential(userId, CredentialType.PASSKEY)

        // BOTH must be tested first; otherwise a user holding both credentials would match
        // MPC_ONLY.
        val state = when {
            hasMPC && hasPasskey -> CredentialState.BOTH
            hasMPC -> CredentialState.MPC_ONLY
            hasPasskey -> CredentialState.PASSKEY_ONLY
            else -> CredentialState.NONE
        }

        ZSMLogger.log(
            "[CredentialManager] User $userId state: $state (MPC=$hasMPC, Passkey=$hasPasskey)",
            level = LogLevel.TRACE
        )

        return state
    }

    /**
     * Gets a human-readable description of the credential state.
     *
     * @param state The credential state to describe
     * @return Human-readable description
     */
    fun getStateDescription(state: CredentialState): String {
        return when (state) {
            CredentialState.NONE -> "No credentials enrolled"
            CredentialState.MPC_ONLY -> "MPC credential only (no passkey)"
            CredentialState.PASSKEY_ONLY -> "Passkey only (no MPC credential)"
            CredentialState.BOTH -> "Both credentials (PasskeysPlus complete)"
        }
    }

    /**
     * Clears all credentials for a user.
     *
     * @param userId The user ID to clear all credentials for
     */
    fun removeAllCredentials(userId: String) {
        // Each call syncs separately: after the first, the enrollment shows PASSKEY_ONLY or NONE,
        // and after the second it shows NONE with both IDs null. The enrollment entry itself is
        // kept, not removed.
        removeCredential(userId, CredentialType.MPC)
        removeCredential(userId, CredentialType.PASSKEY)
        ZSMLogger.log(
            "[CredentialManager] Removed all credentials for user: $userId",
            level = LogLevel.TRACE
        )
    }
}
