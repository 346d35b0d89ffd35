/*
 * Builds SDK settings from a JSON object. The host URL, application and consumer IDs are required,
 * and every other setting comes from the JSON when present and otherwise from the property
 * defaults. toJson writes the same keys back out, and toString renders that JSON.
 */
package com.jaldetra.zsm

import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.crypto.MPCAlgorithm
import org.json.JSONObject

class ZSMConfig {
	var hostUrl: String
	var applicationId: String
	var consumerId: String
	var environment: String = "TEST"
	var headers: Map<String, String> = emptyMap()
	var metadata: Map<String, String> = emptyMap()
	var requestTimeoutMS: UInt = 30_000u
	var retryCount: UInt = 0u
	var performNetworkHealthCheck: Boolean = true
	var logLevel: LogLevel = LogLevel.DEBUG
    var mpcAlgorithm: MPCAlgorithm = MPCAlgorithm.ECDSAP256
    var requiresBiometrics: Boolean = false

    // Callback for logging
    var logging: ((LogLevel, String) -> Unit)? = null

	constructor(json: JSONObject) {
		// optString gives "" for a missing key, never null.
		hostUrl = json.optString("host_url").ifEmpty { throw IllegalArgumentException("host_url is required") }
		applicationId =
			json.optString("application_id").ifEmpty { throw IllegalArgumentException("application_id is required") }
		consumerId = json.optString("consumer_id").ifEmpty { throw IllegalArgumentException("consumer_id is required") }
		environment = json.optString("application_environment", environment)
		// If the value is not a JSON object, optJSONObject returns null and the empty default
		// stays.
		headers = json.optJSONObject("headers")?.toMap() ?: headers
		metadata = json.optJSONObject("metadata")?.toMap() ?: metadata
		// Negative integers wrap on toUInt, so -1 becomes 4294967295.
		requestTimeoutMS = json.optInt("request_timeout_ms", requestTimeoutMS.toInt()).toUInt()
		retryCount = json.optInt("retry_count", retryCount.toInt()).toUInt()
		performNetworkHealthCheck = json.optBoolean("perform_network_health_check", performNetworkHealthCheck)
		// Uppercasing lets "debug" match DEBUG, and a name that matches no constant makes valueOf
		// throw IllegalArgumentException.
		logLevel = LogLevel.valueOf(json.optString("log_level", logLevel.name).uppercase())
        mpcAlgorithm = MPCAlgorithm.valueOf(json.optString("mpc_algorithm", mpcAlgorithm.name).uppercase())
        requiresBiometrics = json.optBoolean("requires_biometrics", requiresBiometrics)
	}

	fun toJson(): JSONObject =
		JSONObject().apply {
			put("host_url", hostUrl)
			put("application_id", applicationId)
			put("consumer_id", consumerId)
			put("application_environment", environment)
			put("headers", JSONObject(headers))
			put("metadata", JSONObject(metadata))
			put("request_timeout_ms", requestTimeoutMS)
			put("retry_count", retryCount)
			put("perform_network_health_check", performNetworkHealthCheck)
			put("log_level", logLevel.name)
            put("mpc_algorithm", mpcAlgorithm.name)
            put("requires_biometrics", requiresBiometrics)
		}

	override fun toString(): String = toJson().toString()

	/**
	 * Each value is stored in its string form, so a number 5 becomes "5". Entries whose string is
	 * empty are dropped, and the linked map keeps the order in which keys() returns them.
	 */
	private fun JSONObject.toMap(): Map<String, String> =
		linkedMapOf<String, String>().apply {
			keys().forEach { key ->
				val value = optString(key, "")
				if (value.isNotEmpty()) {
					put(key, value)
				}
			}
		}
}
