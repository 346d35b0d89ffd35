package com.jaldetra.zsm.devicelink

/**
 * Device-link configuration.
 */
data class DeviceLinkConfig(
    val authenticatorUrl: String,
    val applicationId: String,
    val authenticationProvider: AuthenticationProvider,
    val timeoutMs: Long = 20_000L
)
