package com.jaldetra.zsm.core

/**
 * The generated equals and hashCode compare the Array fields by reference, not by contents.
 */
data class HostInfo(
    val hostUrl: String,
    val authenticationHost: String?,
    val headers: Array<String>,
    val metadata: Array<String>,
    val requestTimeoutMS: UInt,
    val retryCount: UInt,
    val traceId: String,
    val logLevel: Int
)
