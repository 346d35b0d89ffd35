package com.jaldetra.zsm

/**
 * Decrypted secret data.
 *
 * @property alias Alias for a given secret.
 * @property data Decoded data.
 * @property iv Base64 IV.
 */
data class DecryptionSecret(
  val alias: String,
  val data: String,
  val iv: String
)
