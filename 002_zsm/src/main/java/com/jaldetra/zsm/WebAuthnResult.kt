/*
 * Holds the six optional byte-array outputs of a WebAuthn operation and compares them by array
 * contents instead of array identity. equals and hashCode cover the same six fields, which keeps
 * them consistent in sets and maps.
 */
package com.jaldetra.zsm

data class WebAuthnResult(
    val clientKeys: ByteArray?,
    val webauthnState: ByteArray?,
    val webauthnCredential: ByteArray?,
    val metadata: ByteArray?,
    val traceMap: ByteArray?,
    val error: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WebAuthnResult

        // Each field follows one pattern: both null is equal, only one null is unequal, and
        // otherwise the bytes must match.
        if (clientKeys != null) {
            if (other.clientKeys == null) return false
            if (!clientKeys.contentEquals(other.clientKeys)) return false
        } else if (other.clientKeys != null) return false
        if (webauthnState != null) {
            if (other.webauthnState == null) return false
            if (!webauthnState.contentEquals(other.webauthnState)) return false
        } else if (other.webauthnState != null) return false
        if (metadata != null) {
            if (other.metadata == null) return false
            if (!metadata.contentEquals(other.metadata)) return false
        } else if (other.metadata != null) return false
        if (traceMap != null) {
            if (other.traceMap == null) return false
            if (!traceMap.contentEquals(other.traceMap)) return false
        } else if (other.traceMap != null) return false
        if (error != null) {
            if (other.error == null) return false
            if (!error.contentEquals(other.error)) return false
        } else if (other.error != null) return false
        // No explicit null checks are needed here because the nullable contentEquals already
        // treats two nulls as equal and a single null as unequal.
        if (!webauthnCredential.contentEquals(other.webauthnCredential)) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with a multiplier of 31 and uses 0 for a null array, so equal contents
        // give equal hashes.
        var result = clientKeys?.contentHashCode() ?: 0
        result = 31 * result + (webauthnState?.contentHashCode() ?: 0)
        result = 31 * result + (webauthnCredential?.contentHashCode() ?: 0)
        result = 31 * result + (metadata?.contentHashCode() ?: 0)
        result = 31 * result + (traceMap?.contentHashCode() ?: 0)
        result = 31 * result + (error?.contentHashCode() ?: 0)
        return result
    }
}
