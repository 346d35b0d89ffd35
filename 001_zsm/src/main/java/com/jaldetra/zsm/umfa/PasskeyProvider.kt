/*
 * Bridges WebAuthn options received from a server to the Android Credential Manager, both for
 * creating a passkey and for signing in with one. Both flows follow the same path: read and check
 * required fields in the server JSON, then copy and adjust that JSON (hints, authenticator
 * selection, user verification). The adjusted JSON is wrapped in a Credential Manager request, run
 * in a coroutine on the main dispatcher, and the parsed WebAuthn response JSON or an Exception
 * goes to the caller's completion callback. The signing-certificate helpers compute the app's
 * expected origin and an asset-links snippet, used for log output and for fuller RP ID error
 * messages, while sanitizeHints normalises the hints array for both flows.
 */
package com.jaldetra.zsm.umfa

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import androidx.credentials.CredentialManager
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException

import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The allowCloudSync flag is read only when building creation options. When false, the
 * authenticator attachment is forced to platform; when true, any attachment the server asked for
 * is removed. Authentication ignores it.
 */
class PasskeyProvider(
    internal val context: Context,
    private val allowCloudSync: Boolean = true
) {

    /**
     * One manager per provider, created from the same context that is later passed to
     * createCredential and getCredential.
     */
    internal val credentialManager = CredentialManager.create(context)
    
    /**
     * Get the expected Android origin for passkey operations
     * Format: android:apk-key-hash:<base64-sha256-of-cert>
     */
    fun getExpectedAndroidOrigin(): String? {
        // Any failure in the package lookup or hashing lands in the catch below and yields null,
        // so callers treat null as "origin unknown" rather than as an error.
        return try {
            val packageName = context.packageName
            // API 28 and later expose signing certificates through signingInfo, while older
            // releases only offer the deprecated signatures field. Both the lookup flag and the
            // field read are therefore chosen by the same SDK check.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures ?: emptyArray()
            }

            // No certificate means no origin can be formed, so the method logs a warning and
            // returns null instead of throwing.
            if (signatures.isEmpty()) {
                ZSMLogger.log("[Passkey] WARNING: No signing certificates found", LogLevel.WARN)
                return null
            }

            // Get first signature
            val signature = signatures[0]

            // Compute SHA-256 hash
            val md = MessageDigest.getInstance("SHA-256")
            // The hash covers the raw encoded certificate bytes, and only the first signer is
            // used, so with several signers the origin reflects signatures[0] alone. A 32-byte
            // SHA-256 digest becomes 43 URL-safe Base64 characters with no padding.
            val certHash = md.digest(signature.toByteArray())

            // URL-safe Base64 without padding or line wraps
            val base64Hash = Base64.encodeToString(certHash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

            // Format: android:apk-key-hash:<base64>
            "android:apk-key-hash:$base64Hash"
        } catch (e: Exception) {
            ZSMLogger.log("[Passkey] Error computing signing certificate: ${e.message}", LogLevel.ERROR)
            null
        }
    }
    
    /**
     * Get the developer's fingerprint formatted for assetlinks.json
     */
    fun getDeveloperFingerprintInfo(): String? {
        // Repeats the certificate lookup of getExpectedAndroidOrigin but returns a printable
        // block: the package name, the origin string, and an asset-links JSON snippet holding the
        // certificate hash. It returns null, without a warning, when no certificate is found and
        // on any exception.
        return try {
            val packageName = context.packageName
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures ?: emptyArray()
            }

            if (signatures.isEmpty()) {
                return null
            }

            // Get first signature
            val signature = signatures[0]

            // Compute SHA-256 hash
            val md = MessageDigest.getInstance("SHA-256")
            // The same digest feeds two encodings. Its 32 bytes give 32 uppercase hex pairs joined
            // by colons (95 characters) for the fingerprint list, and 43 Base64 characters for the
            // origin line.
            val certHash = md.digest(signature.toByteArray())

            // Format as hex with colons
            val hexHash = certHash.joinToString(":") { "%02X".format(it) }

            // Also compute the origin for reference
            val base64Hash = Base64.encodeToString(certHash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val origin = "android:apk-key-hash:$base64Hash"

            """
            |
            |[Passkey Configuration Required]
            |Package: $packageName
            |Origin: $origin
            |
            |Add this to your server's .well-known/assetlinks.json:
            |[
            |  {
            |    "relation": ["delegate_permission/common.get_login_creds"],
            |    "target": {
            |      "namespace": "android_app",
            |      "package_name": "$packageName",
            |      "sha256_cert_fingerprints": [
            |        "$hexHash"
            |      ]
            |    }
            |  }
            |]
            """.trimMargin()
        } catch (e: Exception) {
            ZSMLogger.log("[Passkey] Error computing fingerprint info: ${e.message}", LogLevel.ERROR)
            null
        }
    }

    /**
     * Create passkey with server challenge and options (proper WebAuthn flow)
     * @param publicKeyOptions The full publicKey creation options from server
     * @param completion Callback with WebAuthn response JSON or exception
     * @param stripExcludeCredentials When true, removes excludeCredentials to match iOS re-enroll behavior
     */
    @SuppressLint("PublicKeyCredential")
    fun createPasskeyWithChallenge(
        publicKeyOptions: JSONObject,
        stripExcludeCredentials: Boolean = false,
        completion: (JSONObject?, Exception?) -> Unit
    ) {
        // A short random tag (the first 8 of the UUID string's 36 characters) that appears only in
        // this call's log lines, so concurrent enrollments can be told apart in the log.
        val callId = UUID.randomUUID().toString().substring(0, 8)
        ZSMLogger.log("[TRACE-PK] >>> PasskeyProvider.createPasskeyWithChallenge CALLED (callId=$callId)", LogLevel.INFO)
        ZSMLogger.log("[Passkey][$callId] Creating real Android passkey with server-provided challenge")
        ZSMLogger.log("[Passkey] Input options: $publicKeyOptions", LogLevel.TRACE)
        
        // Log expected Android origin for debugging
        val androidOrigin = getExpectedAndroidOrigin()
        // The origin is computed once, before validation, and the same value is later compared
        // against the origin inside the returned clientDataJSON. When it is null, that comparison
        // is skipped.
        if (androidOrigin != null) {
            ZSMLogger.log("[Passkey] Expected Android origin: $androidOrigin", LogLevel.TRACE)
            ZSMLogger.log("[Passkey] Package: ${context.packageName}", LogLevel.TRACE)
            ZSMLogger.log("[Passkey] Server should validate this origin matches assetlinks.json", LogLevel.TRACE)
        } else {
            ZSMLogger.log("[Passkey] WARNING: Could not determine Android origin - enrollment may fail", LogLevel.WARN)
        }

        // Validate server challenge is present and valid
        val challenge = publicKeyOptions.optString("challenge")
        // A missing "user" or "rp" object makes these values null, while a missing "challenge"
        // gives an empty string from optString. That is why the checks below use isBlank for the
        // challenge and isNullOrBlank for the rest.
        val userId = publicKeyOptions.optJSONObject("user")?.optString("id")
        val rpId = publicKeyOptions.optJSONObject("rp")?.optString("id")
        val userName = publicKeyOptions.optJSONObject("user")?.optString("name")

        ZSMLogger.log("[Passkey] Validating server options...", LogLevel.TRACE)
        ZSMLogger.log("[Passkey] Challenge present: ${challenge.isNotBlank()}", LogLevel.TRACE)
        ZSMLogger.log("[Passkey] User ID: $userId", LogLevel.TRACE)
        ZSMLogger.log("[Passkey] RP ID: $rpId", LogLevel.TRACE)
        ZSMLogger.log("[Passkey] User name: $userName", LogLevel.TRACE)

        // Checks run in the order challenge, user ID, RP ID, and only the first failure is
        // reported. Each failure calls completion synchronously on the caller's thread and returns
        // before any request is built. The user name is only logged, never checked.
        if (challenge.isBlank()) {
            val error = Exception("Invalid server challenge: missing or empty challenge")
            ZSMLogger.log("[Passkey] ENROLLMENT FAILED: ${error.message}", LogLevel.ERROR)
            completion(null, error)
            return
        }

        if (userId.isNullOrBlank()) {
            val error = Exception("Invalid server options: missing or empty user ID")
            ZSMLogger.log("[Passkey] ENROLLMENT FAILED: ${error.message}", LogLevel.ERROR)
            completion(null, error)
            return
        }

        if (rpId.isNullOrBlank()) {
            val error = Exception("Invalid server options: missing or empty RP ID")
            ZSMLogger.log("[Passkey] ENROLLMENT FAILED: ${error.message}", LogLevel.ERROR)
            completion(null, error)
            return
        }

        // From here the options are edited on a copy parsed from their string form, so the
        // caller's publicKeyOptions object is not changed. If any edit throws, the unmodified
        // original string is sent instead, without the hints or resident-key settings added below.
        ZSMLogger.log("[Passkey] Server challenge validation passed - RP: $rpId", LogLevel.TRACE)

        // Modify server options for user control, falling back to the original on failure
        val createRequestJson = try {
            // 1. Start with server options
            val modifiedJson = JSONObject(publicKeyOptions.toString())

            // 2. Merge authenticatorSelection settings into server's object
            if (modifiedJson.has("authenticatorSelection")) {
                // Update existing authenticatorSelection from server
                val authSelection = modifiedJson.getJSONObject("authenticatorSelection")

                // Always require discoverable credential for Credential Manager
                authSelection.put("requireResidentKey", true)
                // Both the older boolean and the newer residentKey string are set, so the
                // credential is requested as discoverable whichever field the authenticator reads.
                // Server values for these and for userVerification are overwritten.
                authSelection.put("residentKey", "required")

                // Set userVerification to preferred (lets user choose biometric or PIN)
                authSelection.put("userVerification", "preferred")

                // With sync disabled, platform attachment is forced. With sync enabled, any
                // attachment the server sent, such as cross-platform, is removed so the system may
                // choose.
                if (!allowCloudSync) {
                    // Force platform attachment for device-bound only
                    authSelection.put("authenticatorAttachment", "platform")
                    ZSMLogger.log("[Passkey] Device-bound passkey (cloud sync disabled)", LogLevel.TRACE)
                } else {
                    // Don't specify authenticatorAttachment - allows cross-device sync
                    authSelection.remove("authenticatorAttachment")
                    ZSMLogger.log("[Passkey] Cloud-synced passkey (via Google Password Manager)", LogLevel.TRACE)
                }
            } else {
                // No server authenticatorSelection, add our own with userVerification
                modifiedJson.put("authenticatorSelection", JSONObject().apply {
                    // When the server sent no authenticatorSelection, an equivalent object is
                    // built here. With sync enabled it simply omits authenticatorAttachment rather
                    // than removing one.
                    put("userVerification", "preferred")
                    put("requireResidentKey", true)
                    put("residentKey", "required")
                    if (!allowCloudSync) {
                        put("authenticatorAttachment", "platform")
                    }
                })
                val syncType = if (allowCloudSync) "cloud-synced" else "device-bound"
                ZSMLogger.log("[Passkey] Added authenticatorSelection for $syncType passkey", LogLevel.TRACE)
            }

            // 3. Add "hints" (device platform)
            if (!modifiedJson.has("hints")) {
                // Absent hints default to the single value client-device. Present hints go through
                // sanitizeHints, which never returns an empty array.
                val hintsArray = JSONArray().apply {
                    put("client-device")
                }
                modifiedJson.put("hints", hintsArray)
            } else {
                // Sanitize existing hints - fix common mistakes like "clientdevice" -> "client-device"
                val hints = sanitizeHints(modifiedJson.optJSONArray("hints"))
                modifiedJson.put("hints", hints)
            }

            // 4. Optionally remove "excludeCredentials" for fresh enrollment (match iOS re-enroll behavior)
            if (stripExcludeCredentials && modifiedJson.has("excludeCredentials")) {
                // Removal is opt-in through stripExcludeCredentials and only happens when the key
                // exists; otherwise the server's list is sent as received.
                modifiedJson.remove("excludeCredentials")
                ZSMLogger.log("[Passkey] Re-enroll: removed excludeCredentials to match iOS behavior", LogLevel.INFO)
            }

            // The serialised string, not the JSONObject, is what CreatePublicKeyCredentialRequest
            // takes.
            val jsonString = modifiedJson.toString()
            ZSMLogger.log("[Passkey] Modified creation options: $jsonString", LogLevel.TRACE)
            jsonString
        } catch (e: Exception) {
            ZSMLogger.log("[Passkey] Failed to modify server options, using original: ${e.message}", LogLevel.ERROR)
            publicKeyOptions.toString()
        }

        // This try covers only building the request and launching the coroutine. Because launch
        // returns at once, the result and any CreateCredentialException are handled by the inner
        // try and delivered later on the main dispatcher.
        try {
            // 5. Create request
            val createRequest = CreatePublicKeyCredentialRequest(createRequestJson)

            // 6. Create credential (show system sheet)
            ZSMLogger.log("[TRACE-PK] >>> CALLING credentialManager.createCredential NOW (callId=$callId) <<<", LogLevel.INFO)
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // createCredential suspends until the system sheet finishes, without blocking
                    // the main thread this coroutine runs on.
                    val result = credentialManager.createCredential(
                        context = context,
                        request = createRequest
                    )
                    
                    // Parse direct response
                    if (result is CreatePublicKeyCredentialResponse) {
                        ZSMLogger.log("[Passkey] ✅ ENROLLMENT SUCCESS: Real Android passkey created successfully with server challenge", LogLevel.INFO)
                        ZSMLogger.log("[Passkey] Response JSON: ${result.registrationResponseJson}", LogLevel.TRACE)

                        // Parse and verify the response contains the correct origin
                        val webauthnResponse = JSONObject(result.registrationResponseJson)

                        // Log the clientDataJSON for debugging origin mismatches
                        try {
                            // The clientDataJSON check is diagnostic only. A missing field yields
                            // an empty string that fails JSON parsing and is caught, and neither
                            // that nor an origin mismatch stops the response from being returned.
                            val response = webauthnResponse.optJSONObject("response")
                            val clientDataJSON = response?.optString("clientDataJSON")
                            if (clientDataJSON != null) {
                                // clientDataJSON is base64url-encoded, hence URL_SAFE when
                                // decoding it back to the JSON text that carries the origin.
                                val decoded = String(Base64.decode(clientDataJSON, Base64.URL_SAFE or Base64.NO_WRAP))
                                val clientData = JSONObject(decoded)
                                val actualOrigin = clientData.optString("origin")
                                ZSMLogger.log("[Passkey] Actual origin in clientDataJSON: $actualOrigin", LogLevel.TRACE)

                                // A mismatch is only logged as a warning; the credential has
                                // already been created and is still returned.
                                if (androidOrigin != null && actualOrigin != androidOrigin) {
                                    ZSMLogger.log("[Passkey] ⚠️ WARNING: Origin mismatch! Expected: $androidOrigin, Actual: $actualOrigin", LogLevel.WARN)
                                }
                            }
                        } catch (e: Exception) {
                            ZSMLogger.log("[Passkey] Could not parse clientDataJSON: ${e.message}", LogLevel.WARN)
                        }

                        // The registration response from Credential Manager is passed on unchanged
                        // for the caller to send to the server.
                        completion(webauthnResponse, null)
                    } else {
                        // Any other response subtype is reported as an error naming its class.
                        val error = Exception("Unexpected credential type: ${result.javaClass.simpleName}")
                        ZSMLogger.log("[Passkey] ❌ ENROLLMENT FAILED: ${error.message}", LogLevel.ERROR)
                        completion(null, error)
                    }
                } catch (e: CreateCredentialException) {
                    // The first matching substring wins, so a message containing both "no provider
                    // dependencies found" and "RP ID" gets the update text, not the assetlinks
                    // hint. Matching is case-sensitive.
                    val errorMessage = when {
                        e.message?.contains("no provider dependencies found") == true -> {
                            "Google Play Services needs to be updated to support passkeys. Please update Google Play Services on this device."
                        }
                        e.message?.contains("SERVICE_VERSION_UPDATE_REQUIRED") == true -> {
                            "Google Play Services is out of date. Please update Google Play Services to use passkeys."
                        }
                        e.message?.contains("RP ID") == true || e.message?.contains("rpId") == true -> {
                            // On an RP ID failure, the certificate block is appended to the
                            // message so the caller sees the exact fingerprint. If the block
                            // cannot be computed, an empty string is appended.
                            val fingerprintInfo = getDeveloperFingerprintInfo() ?: ""
                            "Passkey RP ID validation failed. Your app's signing certificate must be registered in the server's assetlinks.json. Check logcat for '[Passkey Configuration Required]' message with the exact fingerprint to add.$fingerprintInfo"
                        }
                        else -> {
                            e.message ?: "Passkey creation failed"
                        }
                    }
                    ZSMLogger.log("[Passkey] Real Android passkey creation failed: $errorMessage", LogLevel.ERROR)
                    // The original exception is replaced by a new Exception carrying only the
                    // mapped text, so its type and cause do not reach the caller.
                    completion(null, Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            // Reached when building the request or launching fails; here the original exception is
            // passed through as is.
            ZSMLogger.log("[Passkey] Real Android passkey setup failed: ${e.message}", LogLevel.ERROR)
            completion(null, e)
        }
    }

    /**
     * Authenticate with existing passkey using server challenge and options (proper WebAuthn flow)
     */
    fun authenticatePasskeyWithChallenge(publicKeyOptions: JSONObject, completion: (JSONObject?, Exception?) -> Unit) {
        // Mirrors the creation flow for sign-in with lighter edits: only hints and
        // userVerification are touched, and the origin is logged but not compared to the response.
        ZSMLogger.log("[Passkey] Authenticating real Android passkey with server-provided challenge")

        // Log expected Android origin for debugging
        getExpectedAndroidOrigin()?.let { expectedOrigin ->
            ZSMLogger.log("[Passkey] Expected Android origin: $expectedOrigin", LogLevel.TRACE)
            ZSMLogger.log("[Passkey] Package: ${context.packageName}", LogLevel.TRACE)
            ZSMLogger.log("[Passkey] Server should validate this origin matches assetlinks.json", LogLevel.TRACE)
        }

        // Validate server challenge is present and valid
        val challenge = publicKeyOptions.optString("challenge")
        // Request options carry the RP ID as a top-level rpId string, unlike creation options,
        // which nest it under rp.id.
        val rpId = publicKeyOptions.optString("rpId")

        // Validation failures call completion synchronously on the caller's thread and return
        // before any Credential Manager work.
        if (challenge.isBlank()) {
            completion(null, Exception("Invalid server challenge: missing or empty challenge"))
            return
        }

        if (rpId.isNullOrBlank()) {
            completion(null, Exception("Invalid server options: missing or empty RP ID"))
            return
        }

        ZSMLogger.log("[Passkey] Server challenge validation passed - RP: $rpId", LogLevel.TRACE)

        // 1. Get server's request JSON
        val getRequestJson = publicKeyOptions.toString()
        ZSMLogger.log("[Passkey] Authentication request JSON: $getRequestJson", LogLevel.TRACE)

        // 2. Add hints to the request JSON
        val enhancedRequestJson = try {
            // Edits are made on a fresh object parsed from the string, leaving publicKeyOptions
            // untouched. If parsing or editing throws, the unmodified string is used.
            val requestObj = JSONObject(getRequestJson)
            
            // Add hints if not present
            if (!requestObj.has("hints")) {
                    // Same hint rule as enrollment: default to client-device when absent, sanitize
                    // when present.
                    val hintsArray = JSONArray().apply {
                        put("client-device")
                    }
                requestObj.put("hints", hintsArray)
            } else {
                // Sanitize existing hints - fix common mistakes like "clientdevice" -> "client-device"
                val hints = sanitizeHints(requestObj.optJSONArray("hints"))
                requestObj.put("hints", hints)
            }
            
            // Override userVerification to "preferred"
            // This lets the user choose between biometric and PIN
            if (requestObj.optString("userVerification") == "required") {
                // Only the exact value "required" is relaxed; "discouraged" or a missing value is
                // left as it is.
                requestObj.put("userVerification", "preferred")
                ZSMLogger.log("[Passkey] Changed userVerification from 'required' to 'preferred' for better compatibility", LogLevel.TRACE)
            }
            
            requestObj.toString()
        } catch (e: Exception) {
            ZSMLogger.log("[Passkey] Could not enhance request JSON, using original: ${e.message}", LogLevel.WARN)
            getRequestJson
        }

        // As in enrollment, this try covers only building the option and request and launching.
        // The credential result and GetCredentialException are handled inside the coroutine.
        try {
            // 3. Create Android credential manager option with server's JSON + hints
            val getCredentialOption = GetPublicKeyCredentialOption(enhancedRequestJson)

            // 4. Wrap in GetCredentialRequest for Android Credential Manager
            val getRequest = GetCredentialRequest(listOf(getCredentialOption))

            // 5. Get credential (show sheet)
            ZSMLogger.log("[Passkey] 🔍 DEBUGGING: About to call getCredential with enhanced request", LogLevel.TRACE)
            ZSMLogger.log("[Passkey] Enhanced request JSON: $enhancedRequestJson", LogLevel.TRACE)
            
            // Also build an option from the original JSON (not sent)
            GetPublicKeyCredentialOption(getRequestJson)
            
            ZSMLogger.log("[Passkey] Also created original request option for comparison", LogLevel.TRACE)
            
            
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    ZSMLogger.log("[Passkey] Sending get credential request to CredentialManager $getRequestJson ", LogLevel.TRACE)
                    // The request holds a single public-key option, and the type check below sends
                    // any other credential type to the error branch.
                    val result = credentialManager.getCredential(
                        context = context, request = getRequest
                    )

                    val credential = result.credential
                    if(credential is PublicKeyCredential) {
                        ZSMLogger.log("[Passkey] Real Android passkey authentication successful with server challenge", LogLevel.INFO)

                        // The authentication response JSON is passed on unchanged. The
                        // clientDataJSON logging below never blocks completion.
                        val webauthnResponse = JSONObject(credential.authenticationResponseJson)

                        // Log the clientDataJSON for debugging origin mismatches
                        try {
                            val response = webauthnResponse.optJSONObject("response")
                            val clientDataJSON = response?.optString("clientDataJSON")
                            if (clientDataJSON != null) {
                                val decoded = String(Base64.decode(clientDataJSON, Base64.URL_SAFE or Base64.NO_WRAP))
                                val clientData = JSONObject(decoded)
                                val actualOrigin = clientData.optString("origin")
                                ZSMLogger.log("[Passkey] Actual origin in clientDataJSON: $actualOrigin", LogLevel.TRACE)
                            }
                        } catch (e: Exception) {
                            ZSMLogger.log("[Passkey] Could not parse clientDataJSON: ${e.message}", LogLevel.WARN)
                        }

                        completion(webauthnResponse, null)
                    }else{

                        val error =  Exception("Unexpected credential type: ${credential.javaClass.simpleName}")
                        ZSMLogger.log("[Passkey] Real Android passkey authentication failed: ${error.message}", LogLevel.ERROR)
                        completion(null,  error)


                    }

                } catch (e: GetCredentialException) {
                    // Same mapping as enrollment, where the first matching substring wins, with
                    // its own default text when the exception has no message.
                    val errorMessage = when {
                        e.message?.contains("no provider dependencies found") == true -> {
                            "Google Play Services needs to be updated to support passkeys. Please update Google Play Services on this device."
                        }
                        e.message?.contains("SERVICE_VERSION_UPDATE_REQUIRED") == true -> {
                            "Google Play Services is out of date. Please update Google Play Services to use passkeys."
                        }
                        e.message?.contains("RP ID") == true || e.message?.contains("rpId") == true -> {
                            // The fingerprint block is appended to the RP ID message, or an empty
                            // string if it cannot be computed.
                            val fingerprintInfo = getDeveloperFingerprintInfo() ?: ""
                            "Passkey RP ID validation failed. Your app's signing certificate must be registered in the server's assetlinks.json. Check logcat for '[Passkey Configuration Required]' message with the exact fingerprint to add.$fingerprintInfo"
                        }
                        else -> {
                            e.message ?: "Passkey authentication failed"
                        }
                    }
                    ZSMLogger.log("[Passkey] Real Android passkey authentication failed: $errorMessage", LogLevel.ERROR)
                    // As in enrollment, only the mapped text reaches the caller, not the original
                    // exception type.
                    completion(null, Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            // Setup failures pass the original exception through unchanged.
            ZSMLogger.log("[Passkey] Real Android passkey authentication setup failed: ${e.message}", LogLevel.ERROR)
            completion(null, e)
        }
    }

    /**
     * Sanitize hints array to ensure valid format
     * Valid hints: "security-key", "client-device", "hybrid"
     */
    private fun sanitizeHints(hints: JSONArray?): JSONArray {
        // A null array, which optJSONArray also returns when hints is not a JSON array, yields the
        // default client-device.
        if (hints == null) {
            return JSONArray().apply {
                put("client-device")
            }
        }

        // The allowed set. Anything outside it after normalisation is dropped with a warning that
        // shows the raw value.
        val validHints = setOf("security-key", "client-device", "hybrid")
        val sanitized = JSONArray()

        // Order is kept and duplicates are not removed: ["clientdevice", "hybrid", "foo",
        // "hybrid"] becomes ["client-device", "hybrid", "hybrid"].
        for (i in 0 until hints.length()) {
            // optString turns non-string entries into text, so a number 5 becomes "5" and is then
            // dropped as invalid.
            val hint = hints.optString(i)
            
            // Normalize common mistakes
            val normalizedHint = when (hint) {
                "clientdevice", "client_device" -> "client-device"
                "security_key", "securitykey" -> "security-key"
                else -> hint
            }
            
            // Only the two listed spelling variants of each hint are repaired; other spellings, or
            // different letter case, fail this check.
            if (normalizedHint in validHints) {
                sanitized.put(normalizedHint)
            } else {
                ZSMLogger.log("[Passkey] Dropping invalid hint: $hint", LogLevel.WARN)
            }
        }

        // Ensure at least one valid hint
        if (sanitized.length() == 0) {
            // If everything was dropped, as with ["foo"], the result is ["client-device"], so
            // neither flow ever puts an empty hints array into a request.
            sanitized.put("client-device")
        }

        return sanitized
    }

}
