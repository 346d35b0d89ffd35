package com.jaldetra.zsm

/**
 * Represents the binary result of a keyset operation.
 *
 * @property keyset Serialized property of [com.google.crypto.tink.KeysetHandle].
 * @property metadata Serialized property of [MetaData].
 * @property error Serialized property of [ZSMError].
 * @property trace A collection of trace calls.
 */
internal data class KeysetResult(
  val keyset: ByteArray?,
  val metadata: ByteArray?,
  val error: ByteArray?,
  val trace: ByteArray?
)
