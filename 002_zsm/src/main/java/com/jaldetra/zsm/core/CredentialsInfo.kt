package com.jaldetra.zsm.core

/**
 * Credentials information for the current session.
 *
 * @property installationId Unique installation ID for this instance of the SDK.
 * @property deviceName The user's device name.
 * @property consumerId Consumer ID for this installation.
 * @property applicationId Application ID for this installation.
 * @property applicationEnvironment Environment for this installation.
 * @property publicKey Public key for a registered device.
 * @property identityId The user's identity ID from the backend, if known.
 */
data class CredentialsInfo(
  val installationId: String,
  val deviceName: String,
  val consumerId: String,
  val applicationId: String,
  val applicationEnvironment: String?,
  val publicKey: ByteArray,
  val identityId: String? = null
)
