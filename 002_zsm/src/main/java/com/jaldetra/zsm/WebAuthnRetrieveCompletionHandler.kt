/*
 * Callback that takes the outcome of a WebAuthn retrieval as nullable JSON.
 */
package com.jaldetra.zsm

import org.json.JSONObject

interface WebAuthnRetrieveCompletionHandler {
    fun onComplete(result: JSONObject?)
}
