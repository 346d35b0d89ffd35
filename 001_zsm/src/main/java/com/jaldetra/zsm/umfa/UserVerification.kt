package com.jaldetra.zsm.umfa

/**
 * User Verification preference for WebAuthn operations
 * 
 * Defines how strictly the authenticator should verify the user's identity.
 * 
 * ## Values
 * 
 * - **REQUIRED**: Biometric verification is mandatory.
 * - **PREFERRED**: Biometric is preferred but not required if unavailable.
 * - **DISCOURAGED**: Avoid biometric verification if possible.
 * - **PREVENTED**: Presence only - no biometric verification allowed.
 */
enum class UserVerification(val value: String) {
    /**
     * Biometric verification is required
     */
    REQUIRED("required"),
    
    /**
     * Biometric verification is preferred but not required
     */
    PREFERRED("preferred"),
    
    /**
     * Biometric verification should be avoided if possible
     */
    DISCOURAGED("discouraged"),
    
    /**
     * Only user presence is checked (no biometric)
     */
    PREVENTED("prevented");
    
    /**
     * The lowercase strings are the values matched on parsing; changing one changes which input
     * selects that constant.
     */
    companion object {
        /**
         * Parse a string value to UserVerification enum.
         * Defaults to PREVENTED if the string doesn't match any known value.
         */
        @JvmStatic
        fun fromString(value: String?): UserVerification {
            // Matching is exact and case-sensitive. Null, "Required" or any unknown string all
            // yield PREVENTED.
            return entries.find { it.value == value } ?: PREVENTED
        }
    }
}
