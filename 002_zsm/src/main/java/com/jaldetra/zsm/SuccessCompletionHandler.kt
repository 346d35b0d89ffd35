/*
 * Callback reporting a success flag, optional metadata and an optional error.
 */
package com.jaldetra.zsm

import com.jaldetra.zsm.core.ZSMError

fun interface SuccessCompletionHandler {
    fun onComplete(
        success: Boolean,
        metadata: Map<String, String>?,
        error: ZSMError?
    )
}
