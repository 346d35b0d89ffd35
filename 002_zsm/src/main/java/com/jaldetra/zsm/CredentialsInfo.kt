package com.jaldetra.zsm

/**
 * Credentials information for the current session.
 *
 * @property installationId Unique installation ID for this instance of the SDK.
 * @property deviceName The user's device name.
 * @property consumerId Consumer ID for this installation.
 * @property applicationId Application ID for this installation.
 * @property environment Environment for this installation.
 * @property publicKey Public key for a registered device.
 */
data class CredentialsInfo(
  val installationId: String,
  val deviceName: String,
  val consumerId: String,
  val applicationId: String,
  val environment: String,
  val publicKey: ByteArray
)
