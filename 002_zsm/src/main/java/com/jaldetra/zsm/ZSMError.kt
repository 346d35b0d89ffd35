package com.jaldetra.zsm

import java.util.UUID

class ZSMError : Error {
	val code: Int?
	val traceId: String?

	constructor(message: String, code: Int?, traceId: String?) : super(message) {
		this.code = code
		this.traceId = traceId
	}

	/**
	 * A missing message becomes "Unknown Error", code is 0, and traceId is a new random UUID.
	 */
	constructor(err: Error) : this(err.message ?: "Unknown Error", 0, UUID.randomUUID().toString())
}
