/*
 * Groups nullable byte arrays for signature, keyset, public key, metadata, error and trace.
 */
package com.jaldetra.zsm

data class SignResult(
    val signature: ByteArray?,
    val keyset: ByteArray?,
    val publicKey: ByteArray?,
    val metadata: ByteArray?,
    val error: ByteArray?,
    val trace: ByteArray?
)
