package com.jaldetra.zsm.core

/**
 * Callback interface for ZSM operations with credential state.
 * 
 * @param state The resulting credential state
 * @param error Error details if the operation failed
 */
interface ZSMCredentialStateCallback {
    /**
     * The state arrives as a raw Int code, and error carries the details when the operation
     * failed.
     */
    fun onComplete(state: Int, error: ZSMError?)
}
