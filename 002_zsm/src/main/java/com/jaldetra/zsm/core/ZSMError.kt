package com.jaldetra.zsm.core

import java.util.UUID

/**
 * The SDK's error: a message, an optional [ZSMErrorCode] and the trace ID of the operation that
 * failed. Open so that layers such as the relying party can add their own detail.
 */
open class ZSMError(
	message: String,
	val code: ZSMErrorCode? = null,
	val traceId: String? = null
) : Error(message) {
	/**
	 * Numeric codes are mapped through [ZSMErrorCode.fromInt], so 0 and unknown values become
	 * [ZSMErrorCode.ERROR].
	 */
	constructor(message: String, code: Int?, traceId: String?) :
		this(message, code?.let { ZSMErrorCode.fromInt(it) }, traceId)

	/**
	 * A missing message becomes "Unknown Error", code is 0, and traceId is a new random UUID.
	 */
	constructor(err: Error) : this(err.message ?: "Unknown Error", ZSMErrorCode.ERROR.value, UUID.randomUUID().toString())

	companion object {
		/**
		 * True when the error says that the authenticator or the server did not recognise the
		 * credential, e.g. a passkey that was deleted from the device.
		 */
		@JvmStatic
		fun isCredentialNotRecognized(error: ZSMError): Boolean =
			error.code == ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS ||
				error.code == ZSMErrorCode.WEBAUTHN_INVALID_CREDENTIALS ||
				error.message?.contains("not recognized", ignoreCase = true) == true
	}
}
