package com.jaldetra.zsm

/**
 * Represents the binary result of an operation.
 *
 * @property success Success/failure of operation.
 * @property metadata Serialized property of [MetaData].
 * @property error Serialized property of [ZSMError].
 * @property trace A collection of trace calls.
 */
internal data class BoolResult(
  val success: Boolean,
  val metadata: ByteArray?,
  val error: ByteArray?,
  val trace: ByteArray?
)
