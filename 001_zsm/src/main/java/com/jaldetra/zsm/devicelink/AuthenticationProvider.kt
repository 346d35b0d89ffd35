package com.jaldetra.zsm.devicelink

/**
 * Interface for authenticating the user with the host app.
 * The App must call authenticate() to perform authentication and
 * return the result to complete the flow.
 */
interface AuthenticationProvider {

    /**
     * Authenticate the user with the host app.
     *
     * @param customerDefinedId Caller-supplied identifier.
     * @param onResult Callback to return the authentication result (success or failure)
     */
    fun authenticate(customerDefinedId: String, onResult: (AuthenticationResult) -> Unit)
}
