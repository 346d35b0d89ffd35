/*
 * Wraps a Kotlin completion lambda as a ZSMJSONCallback so it can be passed wherever that
 * interface is expected.
 */
package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMJSONCallback
import org.json.JSONObject

/**
 * Internal adapter forwarding JSON callback results to the completion.
 */
internal class UMFAClientAddMpcToPasskeyCallback(
    private val completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
) : ZSMJSONCallback {
    override fun onComplete(result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) {
        // Forwards all three values unchanged; nothing here checks or converts them.
        completion(result, metadata, error)
    }
}
