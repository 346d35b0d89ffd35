/*
 * Callback that receives the created ZSM or a ZSMError, both nullable.
 */
package com.jaldetra.zsm

interface ZSMCreationCompletion {
    fun onComplete(zsm: ZSM?, error: ZSMError?)
}
