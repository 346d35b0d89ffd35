/*
 * Functional interface, so a Kotlin lambda can serve as this completion handler.
 */
package com.jaldetra.zsm.core

import com.jaldetra.zsm.fido2.WebAuthnCreateStartResult

/**
 * Callback for WebAuthnCreateStart completion.
 */
fun interface WebAuthnCreateStartCallback {
    /**
     * Neither argument is guaranteed non-null by the signature.
     */
    fun onComplete(
        result: WebAuthnCreateStartResult?,
        error: ZSMError?
    )
}
