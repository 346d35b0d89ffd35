/*
 * Lets a three-argument Kotlin lambda stand in for a ZSMJSONCallback, relaying each onComplete
 * call to it.
 */
package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMJSONCallback
import org.json.JSONObject

/**
 * Internal adapter forwarding JSON callback results to the completion.
 */
internal class UMFAClientAddPasskeyToExistingIdentityCallback(
    private val completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
) : ZSMJSONCallback {
    override fun onComplete(result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) {
        // Result, metadata and error pass straight through with no null checks, so the lambda must
        // handle any combination.
        completion(result, metadata, error)
    }
}
