/*
 * Callback delivering a JSON result, optional metadata and an optional error; a Kotlin lambda can
 * implement it.
 */
package com.jaldetra.zsm

import com.jaldetra.zsm.core.ZSMError
import org.json.JSONObject

fun interface WebAuthnCompletionHandler {
    fun onComplete(
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    )
}
