package com.jaldetra.zsm

/**
 * [DTO] Data object for interpreting results from the SDK.
 *
 * @property alias Alias for a given secret.
 * @property data Decoded data.
 */
data class EncryptionSecret(
  val alias: String,
  val data: String
)
