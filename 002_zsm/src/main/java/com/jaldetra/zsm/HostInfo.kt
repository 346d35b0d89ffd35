package com.jaldetra.zsm

/**
 * Information for targeting the server with the SDK.
 *
 * @property hostUrl The host url.
 * @property headers A key, value collection of headers.
 * @property metadata A key, value collection of metadata.
 * @property requestTimeoutMS The number of milliseconds to wait before
 *                            expiring a request.
 * @property retryCount The number of times to retry an operation that fails.
 * @property traceId A given trace ID that is associated with calls to the server.
 * @property logLevel The level of logging that the SDK should do.
 */
data class HostInfo private constructor(
  val hostUrl: String,
  val headers: Array<String>,
  val metadata: Array<String>,
  val requestTimeoutMS: UInt,
  val retryCount: UInt,
  val traceId: String,
  val logLevel: Int
)
