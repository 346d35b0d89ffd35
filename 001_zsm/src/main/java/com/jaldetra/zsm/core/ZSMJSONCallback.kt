package com.jaldetra.zsm.core

import org.json.JSONObject

/**
 * Java-friendly callback for operations that answer with JSON.
 */
fun interface ZSMJSONCallback {
    fun onComplete(result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?)
}
