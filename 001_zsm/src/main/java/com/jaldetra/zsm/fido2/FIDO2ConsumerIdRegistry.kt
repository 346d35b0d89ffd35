/*
 * Turns the consumer IDs from an injected provider into a deduplicated list of identity UUIDs. An
 * ID that already parses as a UUID is used as is. Any other ID is looked up as a mapping key in
 * two SharedPreferences files, under a "zsm."-prefixed alias and then under the bare alias. Only
 * if neither gives a valid UUID is a stored WebAuthn credential decrypted through
 * KeystoreSecretStorage and searched for one. IDs that resolve by none of these routes are logged
 * and dropped, and the call does not fail.
 */
package com.jaldetra.zsm.fido2

import android.content.Context
import android.content.SharedPreferences
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import org.json.JSONObject
import java.util.UUID

/**
 * consumerIdProvider is invoked afresh on every listing, so results follow the provider's current
 * contents rather than a cached snapshot.
 */
class FIDO2ConsumerIdRegistry(
    private val context: Context,
    private val consumerIdProvider: () -> List<String>
) {
    fun listRegisteredConsumerIds(): List<UUID> {
        val consumerIds = consumerIdProvider()
        // A set, so a UUID reached from several consumer IDs or stores appears once; Kotlin's
        // mutableSetOf keeps insertion order, so the output follows provider order.
        val identityIds = mutableSetOf<UUID>()

        ZSMLogger.log("[FIDO2Registry] Found ${consumerIds.size} consumer IDs from provider")

        val securePrefs = context.getSharedPreferences("ZSM_SECURE_STORAGE", Context.MODE_PRIVATE)
        val zsmPrefs = context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)

        for (consumerId in consumerIds) {
            val identityId = try {
                UUID.fromString(consumerId)
            } catch (e: IllegalArgumentException) {
                ZSMLogger.log("[FIDO2Registry] Consumer ID is not a UUID, looking up mapping: $consumerId", level = LogLevel.DEBUG)

                val foundIdentityIds = mutableSetOf<UUID>()

                val newFormatAlias = "zsm.$consumerId.identityId"
                // Both files are read and every valid hit is kept, so one consumer ID can add more
                // than one UUID if the files disagree; for ID "alice" the key
                // "zsm.alice.identityId" is read from ZSM_SECURE_STORAGE, then from ZSM.
                listOf(securePrefs, zsmPrefs).forEach { prefs ->
                    prefs.getString(newFormatAlias, null)?.let { idStr ->
                        try {
                            val uuid = UUID.fromString(idStr)
                            foundIdentityIds.add(uuid)
                            ZSMLogger.log("[FIDO2Registry] Found identity_id from new format: $idStr")
                        } catch (e: IllegalArgumentException) {
                            ZSMLogger.log("[FIDO2Registry] Invalid UUID in new format: $idStr", level = LogLevel.WARN)
                        }
                    }
                }

                // The legacy key is read even when the new-format key already matched; equal UUIDs
                // collapse in the set.
                val legacyAlias = "$consumerId.identityId"
                listOf(securePrefs, zsmPrefs).forEach { prefs ->
                    prefs.getString(legacyAlias, null)?.let { idStr ->
                        try {
                            val uuid = UUID.fromString(idStr)
                            foundIdentityIds.add(uuid)
                            ZSMLogger.log("[FIDO2Registry] Found identity_id from legacy format: $idStr")
                        } catch (e: IllegalArgumentException) {
                            ZSMLogger.log("[FIDO2Registry] Invalid UUID in legacy format: $idStr", level = LogLevel.WARN)
                        }
                    }
                }

                // The credential fallback runs only when no mapping in either format produced a
                // valid UUID.
                if (foundIdentityIds.isNotEmpty()) {
                    identityIds.addAll(foundIdentityIds)
                    continue
                }

                val fallbackIdentityId = extractIdentityIdFromCredential(consumerId, securePrefs)
                if (fallbackIdentityId != null) {
                    identityIds.add(fallbackIdentityId)
                    ZSMLogger.log("[FIDO2Registry] Extracted identity_id from WebAuthn credential: $fallbackIdentityId")
                    continue
                }

                ZSMLogger.log("[FIDO2Registry] Could not resolve identity_id for: $consumerId", level = LogLevel.WARN)
                continue
            }

            identityIds.add(identityId)
            ZSMLogger.log("[FIDO2Registry] Validated consumer ID as UUID: $identityId")
        }

        // An empty provider list, or one where nothing resolves, yields an empty list rather than
        // an error.
        val uniqueIdentityIds = identityIds.toList()
        ZSMLogger.log("[FIDO2Registry] Returning ${uniqueIdentityIds.size} unique consumer IDs: $uniqueIdentityIds")
        return uniqueIdentityIds
    }
    
    private fun extractIdentityIdFromCredential(consumerId: String, prefs: SharedPreferences): UUID? {
        try {
            val credentialAliases = listOf(
                "zsm.$consumerId.webauthnCredential",
                "$consumerId.webauthnCredential"
            )

            ZSMLogger.log("[FIDO2Registry] Attempting to extract identity_id from credential for $consumerId")

            val storage = KeystoreSecretStorage(context)

            // The prefixed alias wins; the bare alias is read only if retrieveKey returns null for
            // the first.
            val decryptedBytes = credentialAliases.firstNotNullOfOrNull { alias ->
                storage.retrieveKey(alias)?.also {
                    ZSMLogger.log("[FIDO2Registry] Found credential at alias: $alias")
                }
            } ?: return null

            // Malformed bytes or JSON throw here and end in the catch below, giving null.
            val credentialJson = JSONObject(String(decryptedBytes, Charsets.UTF_8))
            ZSMLogger.log("[FIDO2Registry] Credential JSON keys: ${credentialJson.keys().asSequence().toList()}")

            // response.userHandle takes priority over user.id, and empty strings are skipped.
            // Because let is inline, the return exits the whole method on a valid UUID, while an
            // invalid value falls through to the next source.
            credentialJson.optJSONObject("response")?.let { response ->
                response.optString("userHandle", null)?.takeIf { it.isNotEmpty() }?.let { userHandle ->
                    try {
                        ZSMLogger.log("[FIDO2Registry] Found userHandle in response: $userHandle")
                        return UUID.fromString(userHandle)
                    } catch (e: IllegalArgumentException) {
                        ZSMLogger.log("[FIDO2Registry] userHandle is not a valid UUID: $userHandle")
                    }
                }
            }

            credentialJson.optJSONObject("user")?.let { user ->
                user.optString("id", null)?.takeIf { it.isNotEmpty() }?.let { userId ->
                    try {
                        ZSMLogger.log("[FIDO2Registry] Found user.id in credential: $userId")
                        return UUID.fromString(userId)
                    } catch (e: IllegalArgumentException) {
                        ZSMLogger.log("[FIDO2Registry] user.id is not a valid UUID: $userId")
                    }
                }
            }

            ZSMLogger.log("[FIDO2Registry] Unable to extract identityId from credential (no userHandle or user.id found)", level = LogLevel.WARN)
            return null
        } catch (e: Exception) {
            ZSMLogger.log("[FIDO2Registry] Failed to extract identity_id from credential: ${e.message}", level = LogLevel.WARN)
            return null
        }
    }
}
