package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import org.json.JSONObject

/**
 * Service for handling passkey (FIDO2/WebAuthn) registration and authentication.
 *
 * This service delegates the actual passkey operations to a [PasskeyProvider]
 * implementation.
 *
 * It stores and retrieves credential IDs via [CredentialManager].
 */
class PasskeyService(
    private val context: Context,
    private val passkeyProvider: PasskeyProvider,
    private val credentialManager: CredentialManager
) {

    /**
     * Creates a passkey for the given user identity.
     *
     * Registers the credential through the [PasskeyProvider] and stores the credential ID
     * via [CredentialManager] so it can be used for future authentication.
     *
     * @param userId The user identity to associate the passkey with.
     * @param challenge The challenge dictionary containing WebAuthn creation options
     *                  (rp, user, challenge, pubKeyCredParams, etc.).
     * @param completion Callback with the passkey credential result or error.
     */
    fun createPasskey(
        userId: String,
        challenge: JSONObject,
        stripExcludeCredentials: Boolean = false,
        completion: (PasskeyResult?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[TRACE-PK] >>> PasskeyService.createPasskey CALLED", level = LogLevel.INFO)
        ZSMLogger.log("[PasskeyService] Creating passkey for user: $userId")

        // Each branch below calls completion once and returns, so a failed creation never reaches
        // storeCredential.
        passkeyProvider.createPasskeyWithChallenge(challenge, stripExcludeCredentials) { credential, error ->
            if (error != null) {
                // An error wins even if a credential came back with it, and nothing is stored in
                // that case.
                ZSMLogger.log("[PasskeyService] Passkey creation failed: ${error.message}", level = LogLevel.ERROR)
                // A null message falls back to fixed text, so the ZSMError always carries one.
                completion(null, ZSMError(error.message ?: "Passkey creation failed"))
                return@createPasskeyWithChallenge
            }

            if (credential == null) {
                ZSMLogger.log("[PasskeyService] Passkey creation returned null")
                completion(null, ZSMError("Passkey creation returned null"))
                return@createPasskeyWithChallenge
            }

            // Extract credential ID, preferring rawId over id
            val credentialId = credential.optString("rawId", credential.optString("id", ""))
            // The id fallback is used only when rawId is absent. A rawId that is present but empty
            // ends here instead of falling back to id. An empty ID is never stored.
            if (credentialId.isEmpty()) {
                ZSMLogger.log("[PasskeyService] No credential ID in passkey response")
                completion(null, ZSMError("No credential ID in passkey response"))
                return@createPasskeyWithChallenge
            }

            // Store the credential ID
            credentialManager.storeCredential(
                userId = userId,
                credentialId = credentialId,
                type = CredentialManager.CredentialType.PASSKEY
            )

            ZSMLogger.log("[PasskeyService] ✓ Passkey created and stored: $credentialId", level = LogLevel.INFO)

            // Success is reported only after storeCredential has been called, so the returned
            // credentialId is the value handed to storage.
            completion(
                PasskeyResult(
                    credential = credential,
                    credentialId = credentialId
                ),
                null
            )
        }
    }

    /**
     * Authenticates with a passkey for the given user identity.
     *
     * Checks that a credential is stored for the user and delegates to the
     * [PasskeyProvider] for signing the challenge.
     *
     * @param userId The user identity to authenticate.
     * @param challenge The challenge dictionary containing WebAuthn request options
     *                  (challenge, allowCredentials, rpId, userVerification).
     * @param completion Callback with the passkey assertion result or error.
     */
    fun authenticateWithPasskey(
        userId: String,
        challenge: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PasskeyService] Authenticating with passkey for user: $userId")

        // This checks local storage before any provider call. The stored ID itself is not passed
        // on, so the challenge alone decides which credential is used.
        if (!credentialManager.hasCredential(
                userId = userId,
                type = CredentialManager.CredentialType.PASSKEY
            )
        ) {
            ZSMLogger.log("[PasskeyService] No passkey found for user: $userId")
            completion(null, ZSMError("No passkey credential found"))
            return
        }

        passkeyProvider.authenticatePasskeyWithChallenge(challenge) { assertion, error ->
            if (error != null) {
                // As in creation, an error takes precedence over any assertion returned with it.
                ZSMLogger.log("[PasskeyService] Passkey authentication failed: ${error.message}", level = LogLevel.ERROR)
                completion(null, ZSMError(error.message ?: "Passkey authentication failed"))
                return@authenticatePasskeyWithChallenge
            }

            if (assertion == null) {
                ZSMLogger.log("[PasskeyService] Passkey authentication returned null")
                completion(null, ZSMError("Passkey authentication returned null"))
                return@authenticatePasskeyWithChallenge
            }

            ZSMLogger.log("[PasskeyService] ✓ Passkey authentication successful", level = LogLevel.INFO)
            // The assertion is passed through as the provider returned it, without checking its
            // content.
            completion(assertion, null)
        }
    }

    /**
     * Retrieves the locally stored passkey credential ID for a user.
     *
     * @param userId The user identity.
     * @return The credential ID, or null if no passkey exists.
     */
    fun getPasskeyCredentialId(userId: String): String? {
        // This reads local storage only and does not consult the provider.
        return credentialManager.getCredential(
            userId = userId,
            type = CredentialManager.CredentialType.PASSKEY
        )
    }

    /**
     * Checks if a user has a locally stored passkey credential.
     *
     * @param userId The user identity.
     * @return `true` if a passkey credential ID exists, `false` otherwise.
     */
    fun hasPasskey(userId: String): Boolean {
        return credentialManager.hasCredential(
            userId = userId,
            type = CredentialManager.CredentialType.PASSKEY
        )
    }

    /**
     * Removes the locally stored passkey credential for a user.
     *
     * @param userId The user identity.
     */
    fun removePasskey(userId: String) {
        // Only the local record is cleared, and passkeyProvider is not called. Later
        // authenticateWithPasskey calls for this user fail at the stored-credential check.
        credentialManager.removeCredential(
            userId = userId,
            type = CredentialManager.CredentialType.PASSKEY
        )
        ZSMLogger.log("[PasskeyService] Passkey credential removed for user: $userId")
    }

    /**
     * Data class representing the result of a successful passkey creation.
     *
     * @property credential The raw credential data from the passkey provider.
     * @property credentialId The extracted credential ID.
     */
    data class PasskeyResult(
        val credential: JSONObject,
        val credentialId: String
    )
}
