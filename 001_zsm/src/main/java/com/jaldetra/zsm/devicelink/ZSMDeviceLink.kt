package com.jaldetra.zsm.devicelink

import android.app.Application
import android.util.Log
import com.jaldetra.zsm.core.HttpHeaders
import com.jaldetra.zsm.devicelink.tls.PemUtils
import com.jaldetra.zsm.utils.EnclaveDeviceIdentity
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Main entry point for ZSMDeviceLink - Trusted App to Untrusted App device linking.
 */
object ZSMDeviceLink {

    private const val TAG = "ZSMDeviceLink"

    private var application: Application? = null
    private var config: DeviceLinkConfig? = null

    /**
     * SupervisorJob keeps a failing session, watchdog or completion coroutine from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal var server: DeviceLinkServer? = null

    fun initialize(app: Application, config: DeviceLinkConfig) {
        // A second call is ignored, so the first config stays in effect.
        if (this.application != null) {
            Log.d(TAG, "Already initialized")
            return
        }

        this.application = app
        this.config = config

        Log.i(TAG, "Initialized with authenticator: ${config.authenticatorUrl}")
    }

    fun isAvailable(): Boolean {
        val app = application ?: return false
        return try {
            // Any exception while reading the identity counts as unavailable.
            EnclaveDeviceIdentity.getDeviceId(app) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Handles device link payload data received from the Authenticator backend.
     *
     * Protocol:
     * 1. Trigger UMFA (step 10) — gates entry to link mode.
     * 2. Validate UMFA credential (step 12).
     * 3. Generate EC P-256 keypair → trusted_app_pub (step 13).
     * 4. Random ECDH port + AES-256-GCM encrypted payload(random_port, signedChallenge).
     * 5. PATCH /challenge-response → {localhost_tls_cert, localhost_tls_priv_key}.
     * 6. Build TLS SSLContext; start a TLS WebSocket listener on random_port (step 17).
     *
     * @param sessionId Session ID
     * @param challenge Base64-encoded challenge from server (signed with the trusted private key, step 14)
     * @param newAppPub Base64-encoded new-app public key.
     *   Used for ECDH key agreement; the derived AES key protects the payload.
     * @param customerDefinedId Customer-defined id passed to the configured
     *   authentication provider (opaque to SDK).
     */
    fun handleDeviceLinkData(sessionId: String, challenge: String, newAppPub: String, customerDefinedId: String) {
        // This returns immediately. The work runs on the main dispatcher, and every error is
        // logged rather than thrown to the caller.
        scope.launch {
            handleDeviceLink(sessionId, challenge, newAppPub, customerDefinedId)
        }
    }

    private suspend fun handleDeviceLink(sessionId: String, challenge: String, newAppPub: String, customerDefinedId: String) {
        val app = application
        val cfg = config
        if (app == null || cfg == null) {
            Log.e(TAG, "Not initialized")
            return
        }

        try {
            // Shut down any stale in-progress server before opening a new one.
            server?.shutdown()
            Log.i(TAG, "[device-link] step=10 session_id=$sessionId umfa_request")

            // Step 1: UMFA gate via the consumer-provided authentication provider.
            // Resumes with either the webauthn credential JSON (on success) or a failure.
            val authResult = suspendCoroutine<AuthenticationResult> { cont ->
                cfg.authenticationProvider.authenticate(customerDefinedId) { cont.resume(it) }
            }
            val webauthnCredentialString = when (authResult) {
                is AuthenticationResult.Success -> {
                    Log.i(TAG, "[device-link] step=12 session_id=$sessionId umfa_ok")
                    authResult.webauthnCredential
                }
                is AuthenticationResult.Failure -> {
                    // A null reason is logged as "unknown".
                    val reason = authResult.reason ?: "unknown"
                    Log.e(TAG, "[device-link] step=12 session_id=$sessionId umfa_failed reason=$reason")
                    reportFailed(cfg.authenticatorUrl, sessionId, "Authentication failed")
                    return
                }
            }

            // Parse webauthn_credential as JSONObject for embedding into the request body.
            val webauthnCredentialJson = try {
                JSONObject(webauthnCredentialString)
            } catch (e: JSONException) {
                Log.e(TAG, "[device-link] step=12 session_id=$sessionId invalid_credential_json reason=${e.message}")
                reportFailed(cfg.authenticatorUrl, sessionId, "Invalid credential JSON")
                return
            }

            // Step 2: generate trusted keys (step 13).
            if (newAppPub.isEmpty()) {
                Log.e(TAG, "[device-link] step=12 session_id=$sessionId missing_new_app_pub")
                reportFailed(cfg.authenticatorUrl, sessionId, "Missing newAppPub")
                return
            }
            val keyPairGen = KeyPairGenerator.getInstance("EC")
            keyPairGen.initialize(ECGenParameterSpec("secp256r1"))
            val trustedKeyPair = keyPairGen.generateKeyPair()

            // trusted_app_pub = base64(uncompressed point: 04||X||Y) — step 13.
            val trustedPubBytes = extractUncompressedPoint(trustedKeyPair.public)
            val trustedPubKeyBase64 = Base64.getEncoder().encodeToString(trustedPubBytes)
            // Binding port 0 lets the OS choose a free port. The socket is closed at once so the
            // listener can bind the same port later, after the PATCH round trip.
            val ecdhPort = ServerSocket(0).use { it.localPort }
            Log.i(TAG, "[device-link] step=13 session_id=$sessionId ecdh_keypair_generated port=$ecdhPort")

            // Step 3: ECDH shared secret.
            val newAppPubBytes = Base64.getDecoder().decode(newAppPub)
            val newAppPubKey = importECPublicKey(newAppPubBytes)
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(trustedKeyPair.private)
            keyAgreement.doPhase(newAppPubKey, true)
            val sharedSecret = keyAgreement.generateSecret()

            // Step 4: AES-256 key.
            val digest = MessageDigest.getInstance("SHA-256")
            // The raw ECDH secret for P-256 is 32 bytes. Hashing it with SHA-256 gives a 32-byte
            // AES-256 key, and the new app must derive the key the same way.
            val aesKey = SecretKeySpec(digest.digest(sharedSecret), "AES")

            // Step 7: sign challenge with the trusted private key (step 14).
            val response = signChallenge(challenge, trustedKeyPair.private)
            if (response == null) {
                Log.e(TAG, "[device-link] step=14 session_id=$sessionId sign_failed")
                reportFailed(cfg.authenticatorUrl, sessionId, "Signing failed")
                return
            }
            Log.i(TAG, "[device-link] step=14 session_id=$sessionId signed sig_len=${response.signedChallenge.length}")

            // Build encrypted payload: {random_port, signedChallenge} encrypted with AES-256-GCM.
            val payload = JSONObject().apply {
                put("random_port", ecdhPort)
                put("signedChallenge", response.signedChallenge)
            }
            val payloadJson = payload.toString().toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, aesKey)
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(payloadJson)
            // Cipher.init without parameters makes GCM pick a fresh random IV (12 bytes by
            // default), and doFinal appends the 16-byte tag. The receiver must split the IV off
            // the front. A 30-byte JSON payload gives 12 + 30 + 16 = 58 bytes, or 80 Base64
            // characters.
            val encryptedPayload = Base64.getEncoder().encodeToString(iv + ciphertext)

            // Step 8: PATCH /challenge-response → tls_cert, tls_priv_key (step 15).
            val tlsMaterial = reportChallengeResponse(
                cfg.authenticatorUrl, sessionId,
                response.signedChallenge, trustedPubKeyBase64, encryptedPayload,
                webauthnCredentialJson, cfg.applicationId
            )
            if (tlsMaterial == null) {
                Log.e(TAG, "[device-link] step=15 session_id=$sessionId challenge_response_failed_or_missing_cert")
                // No reportFailed is called here; reportChallengeResponse has already logged the
                // reason.
                return
            }
            val (certPem, privKeyPem) = tlsMaterial

            // Step 9: build TLS SSLContext from cert+priv key (step 16).
            val ks: KeyStore = PemUtils.buildKeyStore(certPem, privKeyPem)
            val sslContext: SSLContext = buildSslContext(ks)

            // Step 10: start in-process TLS WebSocket listener on ecdhPort (step 17).
            var thisServer: DeviceLinkServer? = null
            // thisServer is declared before the call so the callback can refer to it. The callback
            // body runs in a new coroutine on Main, and this coroutine does not suspend again, so
            // the assignment always lands before that body runs.
            thisServer = DeviceLinkServer.startOnPortEcdh(
                port = ecdhPort,
                aesKey = aesKey,
                expectedSignedChallenge = response.signedChallenge,
                response = response,
                sslContext = sslContext,
                onComplete = { success ->
                    scope.launch {
                        if (success) {
                            Log.i(TAG, "[device-link] step=21 session_id=$sessionId ws_connected")
                            Log.i(TAG, "[device-link] step=22 session_id=$sessionId round_trip_ok")
                            Log.i(
                                TAG,
                                "[device-link] step=23 session_id=$sessionId completed" +
                                    " installation_id=${response.installationId.take(8)}"
                            )
                        } else {
                            Log.w(TAG, "[device-link] step=23 session_id=$sessionId failed")
                        }
                        // After either outcome the server is kept up for 5 seconds before it is
                        // shut down.
                        delay(5000)
                        thisServer?.shutdown()
                        // The identity check keeps a late callback from an older session from
                        // clearing the server of a newer one.
                        if (server === thisServer) server = null
                    }
                }
            )
            server = thisServer

            // Spawn a watchdog for this session. If the server is still alive after
            // timeoutMs (i.e. no completion or failure callback fired), tear it down so
            // the port is released and the next session starts clean.
            thisServer?.let { s ->
                scope.launch {
                    delay(cfg.timeoutMs)
                    // The watchdog acts only if this server is still the current one. If
                    // completion already cleared it, or a newer session replaced it, the timeout
                    // does nothing.
                    if (server === s) {
                        Log.w(
                            TAG,
                            "[device-link] session_id=$sessionId watchdog_timeout" +
                                " timeout_ms=${cfg.timeoutMs} — no completion, shutting down server"
                        )
                        s.shutdown()
                        server = null
                    }
                }
            }
            // Server is null only when startOnPortEcdh returned null.
            if (server == null) {
                Log.e(TAG, "[device-link] step=17 session_id=$sessionId ws_start_failed port=$ecdhPort")
                return
            }
            Log.i(TAG, "[device-link] step=17 session_id=$sessionId ws_listening port=$ecdhPort tls=true")
        } catch (e: Exception) {
            Log.e(TAG, "Device link error: ${e.message}")
        }
    }

    /**
     * Signs the challenge with the provided trusted private key (step 14).
     */
    private fun signChallenge(
        challenge: String,
        trustedPriv: PrivateKey
    ): DeviceLinkResponse? {
        val app = application ?: return null

        return try {
            // A null device id becomes the string "null" here rather than failing.
            val deviceId = EnclaveDeviceIdentity.getDeviceId(app).toString()
            val challengeBytes = Base64.getDecoder().decode(challenge)

            // The signature covers the decoded challenge bytes, not the Base64 text. The JCA
            // output is DER-encoded, so its length varies.
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(trustedPriv)
            signer.update(challengeBytes)
            val signedChallenge = Base64.getEncoder().encodeToString(signer.sign())

            DeviceLinkResponse(deviceId, signedChallenge)
        } catch (e: Exception) {
            Log.e(TAG, "Signing error: ${e.message}")
            null
        }
    }

    /**
     * Sends (PATCH) signedChallenge + trusted app pub + encrypted random port + webauthn_credential + trusted_app_application_id.
     * Returns (localhost_tls_cert, localhost_tls_priv_key) PEM strings or null on failure.
     */
    private suspend fun reportChallengeResponse(
        authenticatorUrl: String,
        sessionId: String,
        signedChallenge: String,
        trustedPubKey: String,
        encryptedPayload: String,
        webauthnCredential: JSONObject,
        trustedAppApplicationId: String
    ): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            // The session id is inserted into the path as is, without encoding.
            val url = "$authenticatorUrl/api/v1/device-link/sessions/$sessionId/challenge-response"
            val body = JSONObject().apply {
                put("signed_challenge", signedChallenge)
                put("trusted_app_pub", trustedPubKey)
                put("encrypted_payload", encryptedPayload)
                put("webauthn_credential", webauthnCredential)
                put("trusted_app_application_id", trustedAppApplicationId)
            }.toString()

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "PATCH"
            connection.setRequestProperty("Content-Type", "application/json")
            HttpHeaders.addCommonHeaders(connection)
            connection.doOutput = true
            connection.outputStream.write(body.toByteArray(Charsets.UTF_8))

            val code = connection.responseCode
            Log.i(TAG, "[device-link] step=15 session_id=$sessionId challenge_response_posted code=$code")
            // Only exactly 200 is accepted; any other status, including other 2xx codes, yields
            // null.
            if (code != 200) {
                connection.disconnect()
                return@withContext null
            }

            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            val resp = JSONObject(responseBody)
            // A missing field throws JSONException, which the catch below turns into null.
            val cert = resp.getString("localhost_tls_cert")
            val priv = resp.getString("localhost_tls_priv_key")
            Pair(cert, priv)
        } catch (e: Exception) {
            Log.w(TAG, "[device-link] step=15 session_id=$sessionId challenge_response_failed reason=${e.message}")
            null
        }
    }

    /** Builds an SSLContext from a KeyStore containing the TLS key + cert. */
    private fun buildSslContext(ks: KeyStore): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The key entry must be stored under an empty password, or the key manager cannot recover
        // it.
        kmf.init(ks, charArrayOf())
        val ctx = SSLContext.getInstance("TLS")
        // Null trust managers and random source fall back to the platform defaults. This context
        // only presents its own certificate.
        ctx.init(kmf.keyManagers, null, null)
        return ctx
    }

    private suspend fun reportFailed(authenticatorUrl: String, sessionId: String, reason: String) {
        Log.w(TAG, "[device-link] step=failure session_id=$sessionId reason=$reason")
    }

    fun shutdown() {
        // This cancels in-flight links, watchdogs and delayed shutdowns, but the scope itself
        // stays usable for later sessions.
        scope.coroutineContext.cancelChildren()
        server?.shutdown()
        server = null
    }
}
