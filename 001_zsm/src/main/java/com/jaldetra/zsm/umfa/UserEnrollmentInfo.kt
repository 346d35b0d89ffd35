/*
 * Holds one user's enrollment record and converts it to and from JSON. toJSON writes the stored
 * fields plus flags derived from state, while fromJSON reads back only the user ID, the three
 * optional IDs and state, ignoring those derived flags.
 */
package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.umfa.CredentialManager.CredentialState
import org.json.JSONObject

/**
 * User enrollment information from the registry
 */
data class UserEnrollmentInfo(
    /**
     * User identifier
     */
    val userId: String,
    
    /**
     * Identity ID
     */
    val identityId: String? = null,
    
    /**
     * MPC credential ID (if enrolled)
     */
    val mpcCredentialId: String? = null,
    
    /**
     * Passkey credential ID (if enrolled)
     */
    val passkeyCredentialId: String? = null,
    
    /**
     * Enrollment state
     */
    val state: CredentialState = CredentialState.NONE
) {
    /**
     * Convert to JSONObject
     */
    fun toJSON(): JSONObject {
        // Null IDs are left out entirely rather than written as JSON null, so fromJSON gets its
        // null fallback for them.
        return JSONObject().apply {
            put("user_id", userId)
            identityId?.let { put("identity_id", it) }
            mpcCredentialId?.let { put("mpc_credential_id", it) }
            passkeyCredentialId?.let { put("passkey_credential_id", it) }
            put("state", state.name)
            // Only BOTH sets both flags; for example, PASSKEY_ONLY gives has_mpc false,
            // has_passkey true and is_enrolled true.
            put("has_mpc", state == CredentialState.MPC_ONLY || state == CredentialState.BOTH)
            put("has_passkey", state == CredentialState.PASSKEY_ONLY || state == CredentialState.BOTH)
            put("is_enrolled", state != CredentialState.NONE)
        }
    }
    
    companion object {
        /**
         * Create from JSONObject
         */
        fun fromJSON(json: JSONObject): UserEnrollmentInfo {
            // getString throws when user_id is absent, and CredentialState.valueOf throws for any
            // state text that is not an exact constant name; a missing state becomes NONE.
            return UserEnrollmentInfo(
                userId = json.getString("user_id"),
                identityId = json.optString("identity_id", null),
                mpcCredentialId = json.optString("mpc_credential_id", null),
                passkeyCredentialId = json.optString("passkey_credential_id", null),
                state = CredentialState.valueOf(json.optString("state", "NONE"))
            )
        }
    }
}
