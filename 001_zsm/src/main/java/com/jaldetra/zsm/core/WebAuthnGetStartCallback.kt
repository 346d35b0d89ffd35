/*
 * Functional interface letting a lambda receive the outcome of starting a WebAuthn get.
 */
package com.jaldetra.zsm.core

import com.jaldetra.zsm.fido2.WebAuthnGetStartResult

/**
 * Callback for WebAuthnGetStart completion.
 */
fun interface WebAuthnGetStartCallback {
    /**
     * Each argument is nullable independently of the other.
     */
    fun onComplete(
        result: WebAuthnGetStartResult?,
        error: ZSMError?
    )
}
