package com.jaldetra.zsm.devicelink

/**
 * Authentication result returned by the app.
 */
sealed class AuthenticationResult {
    /** Authentication succeeded, carrying the WebAuthn credential. */
    data class Success(val webauthnCredential: String) : AuthenticationResult()
    /** Authentication failed or was cancelled. */
    data class Failure(val reason: String? = null) : AuthenticationResult()
}
