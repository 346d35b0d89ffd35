package com.jaldetra.zsm.core

import com.jaldetra.zsm.crypto.MPCAlgorithm
import org.json.JSONObject
import java.util.UUID
import java.net.URI

/**
 * Configuration for the ZSM client, parsed from a JSON object.
 */
class ZSMConfig(json: JSONObject) {

    var region: String? = null
    var hostUrl: String
    var authenticationHost: String? = null
    var apiKey: String? = null
    var applicationId: String
    private var _consumerId: String = ""  // Backing field
    /**
     * Consumer ID used by ZSM APIs.
     * IMPORTANT:
     * - consumerId is a UUID, NOT the same as userId!
     *
     * Setting to a different value notifies [changeListener].
     */
    var consumerId: String
        get() = _consumerId
        set(newValue) {
            // Validate UUID format if not empty
            if (newValue.isNotEmpty()) {
                // An empty value means no consumer is set. Anything else must parse as a UUID, or
                // the setter throws and keeps the previous value.
                try {
                    UUID.fromString(newValue)
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("CRITICAL: consumerId must be empty or a valid UUID, got: '$newValue' - userId should never be used as consumerId!")
                }
            }
            val oldValue = _consumerId
            if (oldValue != newValue) {
                ZSMLogger.log("Consumer ID changing: '$oldValue' -> '$newValue'", level = LogLevel.INFO)
                _consumerId = newValue
                // Notify change listener
                changeListener?.onConsumerIdChanged(oldValue, newValue)
            } else {
                // Setting the same value again neither logs nor notifies the listener.
                _consumerId = newValue
            }
        }

    // Optional
    var identityId: String? = null
    
    /**
     * The passkey relying party ID used during WebAuthn ceremonies.
     * By default it is derived from [region], or from [authenticationHost]
     * when no region is known.
     * 
     * The value may be provided with or without the https:// scheme;
     * it is reduced to the host name.
     */
    var passkeyRpId: String? = null
    
    /**
     * Controls whether WebAuthn ceremonies will allow a passkey to be stored to
     * a cloud passkey provider.
     */
    var passkeyAllowCloudSync: Boolean = true

    var requiresBiometrics: Boolean = false

    /**
     * Controls whether the registration credential is returned without immediate
     * finish() call.
     */
    var deferRegistrationFinish: Boolean = true

    /**
     * Controls whether the authentication credential is returned without immediate
     * finish() call.
     */
    var deferAuthenticationFinish: Boolean = true
    
    /** Application environment name. */
    var applicationEnvironment: String? = null
    
    /**
     * Custom HTTP headers.
     */
    var headers: JSONObject? = null

    /**
     * Custom metadata fields.
     */
    var metadata: JSONObject? = null

    /**
     * Timeout for API requests in milliseconds (default 30000ms).
     */
    var requestTimeoutMS: UInt = 30000u

    /**
     * Number of retry attempts for failed requests (default 0).
     */
    var retryCount: UInt = 0u
    
    /** 
     * Perform a network health check for services 
     */
    var performNetworkHealthCheck: Boolean = false

    /** Log level for SDK logging */
    var logLevel: LogLevel = LogLevel.DEBUG

    // MPC Algorithm configuration
    var mpcAlgorithm: MPCAlgorithm = MPCAlgorithm.ECDSAP256

    // Callback for logging
    var logging: ((LogLevel, String) -> Unit)? = null

    /**
     * Listener for consumer ID changes.
     * Called when consumerId is set to a different value.
     */
    internal var changeListener: ZSMConfigChangeListener? = null

    init {
        applicationId = json.optTrimmed("application_id")
            ?: throw IllegalArgumentException("application_id is required")
        // Writing the backing field skips both UUID validation and the change listener for the
        // value read from JSON.
        _consumerId = json.optTrimmed("consumer_id") ?: ""

        // Prefer explicit host_url; otherwise derive from region (or default to US).
        val normalizedRegion = json.optTrimmed("region")
        hostUrl = json.optTrimmed("host_url")
            ?: normalizedRegion?.let { "https://zsm-$it.jaldetra.com" }
            ?: "https://zsm-us.jaldetra.com"
        hostUrl = normalizeUrl(hostUrl)

        region = normalizedRegion ?: Regex("zsm-([^.]+)\\.useideem\\.com")
            .find(hostUrl)
            ?.groupValues
            ?.get(1)

        // When neither authentication_host nor region is available, every "zsm-" in hostUrl is
        // replaced, so a custom host without that text is used unchanged.
        authenticationHost = normalizeUrl(
            json.optTrimmed("authentication_host")
                ?: region?.let { "https://zsm-authenticator-$it.jaldetra.com" }
                ?: hostUrl.replace("zsm-", "zsm-authenticator-")
        )

        // Default the API key to application_id when not explicitly provided.
        apiKey = json.optTrimmed("api_key") ?: applicationId

        // Only use identity_id when explicitly provided by caller.
        identityId = json.optTrimmed("identity_id")

        // The RP ID is always reduced to a bare host name. When it comes from authenticationHost,
        // the scheme is dropped.
        passkeyRpId = normalizePasskeyRpId(
            json.optTrimmed("passkey_rp_id")
                ?: region?.let { "zsm-authenticator-$it.jaldetra.com" }
                ?: authenticationHost
        )
        // Each default is the field's current initializer value, so a missing key keeps it.
        passkeyAllowCloudSync = json.optBoolean("passkey_allow_cloud_sync", passkeyAllowCloudSync)
        requiresBiometrics = json.optBoolean("requires_biometrics", requiresBiometrics)
        deferRegistrationFinish = json.optBoolean("defer_registration_finish", deferRegistrationFinish)
        deferAuthenticationFinish = json.optBoolean("defer_authentication_finish", deferAuthenticationFinish)
        applicationEnvironment = json.optTrimmed("application_environment") ?: applicationEnvironment
        headers = json.optJSONObject("headers")
        metadata = json.optJSONObject("metadata")
        // A missing or non-numeric key keeps the default of 30000 ms or 0 retries.
        requestTimeoutMS = json.optInt("request_timeout_ms", requestTimeoutMS.toInt()).toUInt()
        retryCount = json.optInt("retry_count", retryCount.toInt()).toUInt()
        performNetworkHealthCheck = json.optBoolean("perform_network_health_check", performNetworkHealthCheck)
        
        // A missing or unrecognised log_level falls back to DEBUG.
        logLevel = LogLevel.fromStringOrDefault(json.optTrimmed("log_level"), LogLevel.DEBUG)
        
        // Parse MPC algorithm if present
        mpcAlgorithm = MPCAlgorithm.fromStringOrDefault(json.optTrimmed("mpc_algorithm"), MPCAlgorithm.ECDSAP256)
    }

    /**
     * Keys match those read in init. Null optional fields are omitted rather than written as JSON
     * null.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        region?.let { obj.put("region", it) }
        obj.put("host_url", hostUrl)
        authenticationHost?.let { obj.put("authentication_host", it) }
        apiKey?.let { obj.put("api_key", it) }
        obj.put("application_id", applicationId)
        obj.put("consumer_id", consumerId)
        passkeyRpId?.let { obj.put("passkey_rp_id", it) }
        obj.put("passkey_allow_cloud_sync", passkeyAllowCloudSync)
        obj.put("requires_biometrics", requiresBiometrics)
        identityId?.let { obj.put("identity_id", it) }
        applicationEnvironment?.let { obj.put("application_environment", it) }
        headers?.let { obj.put("headers", it) }
        metadata?.let { obj.put("metadata", it) }
        obj.put("request_timeout_ms", requestTimeoutMS)
        obj.put("retry_count", retryCount)
        obj.put("perform_network_health_check", performNetworkHealthCheck)
        obj.put("log_level", logLevel.name)
        obj.put("mpc_algorithm", mpcAlgorithm.name)
        obj.put("defer_registration_finish", deferRegistrationFinish)
        obj.put("defer_authentication_finish", deferAuthenticationFinish)
        return obj
    }

    override fun toString(): String = toJson().toString()

    /**
     * Values are read through optTrimmed, so non-string values become their string form and blank
     * entries are dropped.
     */
    private fun JSONObject.toMap(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val keys = this.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = this.optTrimmed(key)
            if (!value.isNullOrEmpty()) {
                result[key] = value
            }
        }
        return result
    }
}

/**
 * Normalize a URL by removing trailing slashes.
 */
internal fun normalizeUrl(url: String): String = url.trimEnd('/')
internal fun normalizePasskeyRpId(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val trimmed = value.trim().trimEnd('/')
    val normalized = try {
        val uri = URI(trimmed)
        uri.host?.takeIf { it.isNotBlank() }
            ?: trimmed.removePrefix("https://").removePrefix("http://").substringBefore('/')
    } catch (_: Exception) {
        trimmed.removePrefix("https://").removePrefix("http://").substringBefore('/')
    }
    return normalized.takeIf { it.isNotBlank() }
}

/** Safely read a trimmed non-empty string from JSONObject, or null if missing/blank. */
fun JSONObject.optTrimmed(key: String): String? = optString(key).trim().takeIf { it.isNotEmpty() }
