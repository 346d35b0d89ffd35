package com.jaldetra.zsm.core

/**
 * Java-friendly callback for operations that answer yes or no.
 */
fun interface ZSMBooleanCallback {
    fun onComplete(result: Boolean, metadata: Map<String, String>?, error: ZSMError?)
}
