package com.jaldetra.zsm.devicelink

/**
 * Data held by the device-link server for the NewApp exchange.
 *
 * The installationId is sent back to NewApp encrypted with AES-GCM
 * and base64-encoded via WebSocket.
 * Format: base64(iv + ciphertext + tag)
 */
data class DeviceLinkResponse(
    val installationId: String,
    val signedChallenge: String
)
