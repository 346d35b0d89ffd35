package com.jaldetra.zsm.core

/**
 * Where and how an operation talks to the servers, built by ZSMClientBase.buildHostInfo.
 *
 * The generated equals and hashCode compare the Array fields by reference, not by contents.
 *
 * @property baseUrl The MPC host URL.
 * @property authHost The authentication (relying party) host, if any.
 * @property origin The WebAuthn origin that client data carries, if one could be computed.
 * @property headers "name:value" headers for the operation.
 * @property metadata "name:value" metadata for the operation.
 */
data class HostInfo(
    val baseUrl: String,
    val authHost: String?,
    val origin: String?,
    val headers: Array<String>,
    val metadata: Array<String>,
    val timeoutMs: UInt,
    val retryCount: UInt,
    val traceId: String,
    val logLevel: Int
)
