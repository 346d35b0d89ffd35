package com.jaldetra.zsm.fido2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.SecureStorageFactory
import com.jaldetra.zsm.core.StorageBase
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The MPC-backed FIDO2 authenticator. Each credential is a P-256 key whose private key
 * x = x1·x2 mod n never exists whole: the device keeps x1 (and the Paillier key that the MPC
 * host's answers are encrypted under) in secure storage, scoped by `config.consumerId`, and the
 * MPC host keeps x2. Creating a credential and every signature take one MPC round
 * (`mpcNetworkClient.performMPCRound`), so neither side can sign alone.
 *
 * MPC round JSON (binary values base64url, points SEC1 uncompressed):
 * - create: `{"operation":"create","credential_id","rp_id","user_handle","q1","paillier_n",
 *   "ckey"[,"pairing_token"]}` answered by `{"q2","public_key"}`, where Q1 = x1·G,
 *   ckey = Enc(x1), Q2 = x2·G and public_key = x2·Q1.
 * - sign: `{"operation":"sign","credential_id","r1","message_hash"[,"token"]}` answered by
 *   `{"r2","c3"}`, where R1 = k1·G, R2 = k2·G and c3 = Enc(ρ·n + k2⁻¹·h + k2⁻¹·r·x2·x1).
 *
 * Completions arrive on the main looper.
 */
class FIDO2Client(
    context: Context,
    config: ZSMConfig,
    private val mpcNetworkClient: MPCNetworkClient
) : ZSMClientBase(context, config) {

    private companion object {
        /** COSE algorithm ES256: ECDSA over P-256 with SHA-256, the only one a share fits. */
        const val ES256 = -7
        const val FLAG_UP = 0x01
        const val FLAG_UV = 0x04
        const val FLAG_AT = 0x40
        val random = SecureRandom()
        /** Key generation and Paillier arithmetic take long enough to stay off the main thread. */
        val worker = Executors.newSingleThreadExecutor { Thread(it, "zsm-fido2").apply { isDaemon = true } }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Creates an MPC credential for the WebAuthn creation options [publicKey] (challenge, rp,
     * user, pubKeyCredParams, authenticatorSelection) and answers with the registration response
     * JSON (`id`, `rawId`, `type`, `response.clientDataJSON`, `response.attestationObject`).
     * [pairingToken], a token the relying party issued to pair this credential with an identity,
     * goes along in the MPC request.
     */
    fun webauthnCreate(
        headers: Map<String, String>?,
        metadata: Map<String, String>?,
        publicKey: JSONObject,
        pairingToken: String?,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val traceId = ZSMLogger.generateTraceId()
        val origin = buildHostInfo(headers, metadata, traceId, config.logLevel.value).origin
        ZSMLogger.log("[FIDO2] Creating MPC credential for rp ${publicKey.optJSONObject("rp")?.optString("id")}", level = LogLevel.INFO, traceId = traceId)
        runRound(traceId, completion, { webauthnCreateStart(publicKey, pairingToken, origin, traceId).let { it.mpcRequest to it } }) { start, answer ->
            webauthnCreateEnd(start, answer, traceId)
        }
    }

    /**
     * Signs the WebAuthn request options [publicKey] (challenge, rpId, allowCredentials,
     * userVerification) with the stored MPC credential and answers with the assertion JSON
     * (`id`, `rawId`, `type`, `response.clientDataJSON/authenticatorData/signature/userHandle`).
     * [token], an authorization the relying party issued (e.g. after a passkey sign-in), goes
     * along in the MPC request.
     */
    fun webauthnGet(
        headers: Map<String, String>?,
        metadata: Map<String, String>?,
        publicKey: JSONObject,
        token: String?,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val traceId = ZSMLogger.generateTraceId()
        val origin = buildHostInfo(headers, metadata, traceId, config.logLevel.value).origin
        ZSMLogger.log("[FIDO2] Signing with MPC credential for rp ${publicKey.optString("rpId")}", level = LogLevel.INFO, traceId = traceId)
        runRound(traceId, completion, { webauthnGetStart(publicKey, token, origin, traceId).let { it.mpcRequest to it } }) { start, answer ->
            webauthnGetEnd(start, answer, traceId)
        }
    }

    /**
     * The stored credential record (`id`, `rawId`, `rpId`, `user`, `response.userHandle`,
     * `publicKey`, `signCount`), or all nulls when this consumer has none.
     */
    fun webauthnRetrieve(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        SecureStorageFactory.getStorage(this) { storage, error ->
            val record = if (error == null) storage.webauthnCredential else null
            when {
                error != null -> completion(null, null, error)
                record == null -> completion(null, null, null)
                else -> completion(JSONObject(String(record, Charsets.UTF_8)), emptyMap(), null)
            }
        }
    }

    /**
     * The identity IDs of the consumers that have a credential stored on this device.
     */
    fun listRegisteredConsumerIds(): List<UUID> = FIDO2ConsumerIdRegistry(context) {
        // Encrypted storage keeps each consumer's credential under "zsm.<consumerId>.webauthnCredential".
        val alias = Regex("""zsm\.(.+)\.webauthnCredential""")
        context.getSharedPreferences("ZSM_SECURE_STORAGE", Context.MODE_PRIVATE).all.keys
            .mapNotNull { alias.matchEntire(it)?.groupValues?.get(1) }
            .filter { it != "anonymous" }
    }.listRegisteredConsumerIds()

    /**
     * Runs a start step, the MPC round and an end step; the steps run on the worker thread and
     * the completion on the main looper.
     */
    private fun <S> runRound(
        traceId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        start: () -> Pair<ByteArray, S>,
        end: (S, JSONObject) -> JSONObject
    ) {
        val finish = { result: JSONObject?, error: ZSMError? ->
            mainHandler.post { completion(result, if (result != null) emptyMap() else null, error) }
            Unit
        }
        worker.execute {
            val (mpcRequest, state) = guarded(traceId, finish) { start() } ?: return@execute
            mpcNetworkClient.performMPCRound(JSONObject(String(mpcRequest, Charsets.UTF_8))) { answer, error ->
                if (error != null || answer == null) {
                    ZSMLogger.log("[FIDO2] MPC round failed: ${error?.message}", level = LogLevel.ERROR, traceId = traceId)
                    finish(null, error ?: ZSMError("MPC round gave no answer", ZSMErrorCode.INVALID_SERVER_RESPONSE, traceId))
                    return@performMPCRound
                }
                worker.execute {
                    guarded(traceId, finish) { end(state, answer) }?.let { finish(it, null) }
                }
            }
        }
    }

    /** Runs [step]; a failure goes to [finish] as a ZSMError and yields null. */
    private fun <T> guarded(traceId: String, finish: (JSONObject?, ZSMError?) -> Unit, step: () -> T): T? = try {
        step()
    } catch (e: ZSMError) {
        ZSMLogger.log("[FIDO2] ${e.message}", level = LogLevel.ERROR, traceId = traceId)
        finish(null, e)
        null
    } catch (e: Exception) {
        // Malformed MPC answers (bad base64url, points off the curve) end up here.
        ZSMLogger.log("[FIDO2] ${e.javaClass.simpleName}: ${e.message}", level = LogLevel.ERROR, traceId = traceId)
        finish(null, ZSMError("MPC credential operation failed: ${e.message}", ZSMErrorCode.CRYPTOGRAPHIC_FAILURE, traceId))
        null
    }

    /** Reads storage synchronously inside the worker step; both storage kinds answer at once. */
    private fun storage(): StorageBase {
        var result: StorageBase? = null
        var failure: ZSMError? = null
        SecureStorageFactory.getStorage(this) { storage, error -> result = storage; failure = error }
        failure?.let { throw it }
        return result ?: throw ZSMError("Secure storage unavailable", ZSMErrorCode.SECURE_STORAGE_UNAVAILABLE)
    }

    private fun webauthnCreateStart(options: JSONObject, pairingToken: String?, origin: String?, traceId: String): WebAuthnCreateStartResult {
        val rpId = options.optJSONObject("rp")?.optString("id").orEmpty()
        val userHandle = options.optJSONObject("user")?.optString("id").orEmpty()
        if (options.optString("challenge").isEmpty() || rpId.isEmpty() || userHandle.isEmpty()) {
            throw ZSMError("Creation options need challenge, rp.id and user.id", ZSMErrorCode.MISSING_REQUIRED_FIELD, traceId)
        }
        val params = options.optJSONArray("pubKeyCredParams") ?: JSONArray()
        // An empty list means the relying party takes the defaults, which include ES256.
        if (params.length() > 0 && (0 until params.length()).none { params.optJSONObject(it)?.optInt("alg") == ES256 }) {
            throw ZSMError("The relying party does not accept ES256", ZSMErrorCode.WEBAUTHN_ERROR, traceId)
        }
        if (origin == null) {
            throw ZSMError("No WebAuthn origin: set passkey_rp_id or sign the app", ZSMErrorCode.INVALID_CONFIG, traceId)
        }
        val share = P256.newKeyPair()
        val paillier = PaillierKey.generate()
        val credentialId = ByteArray(32).also(random::nextBytes).b64url()
        val mpcRequest = JSONObject()
            .put("operation", "create")
            .put("credential_id", credentialId)
            .put("rp_id", rpId)
            .put("user_handle", userHandle)
            .put("q1", P256.encode(P256.point(share)).b64url())
            .put("paillier_n", paillier.n.toByteArray().b64url())
            .put("ckey", paillier.encrypt(P256.scalar(share)).toByteArray().b64url())
        pairingToken?.takeIf { it.isNotEmpty() }?.let { mpcRequest.put("pairing_token", it) }
        val clientState = JSONObject()
            .put("credential_id", credentialId)
            .put("x1", P256.scalar(share).toByteArray().b64url())
            .put("paillier_p", paillier.p.toByteArray().b64url())
            .put("paillier_q", paillier.q.toByteArray().b64url())
            .put("origin", origin)
        return WebAuthnCreateStartResult(mpcRequest.toString().toByteArray(), clientState.toString().toByteArray(), options.toString().toByteArray())
    }

    private fun webauthnCreateEnd(start: WebAuthnCreateStartResult, answer: JSONObject, traceId: String): JSONObject {
        val state = JSONObject(String(start.clientState, Charsets.UTF_8))
        val options = JSONObject(String(start.creationOptions, Charsets.UTF_8))
        val x1 = BigInteger(1, state.getString("x1").b64urlBytes())
        val q2 = P256.decode(answer.getString("q2").b64urlBytes())
        val publicKey = P256.decode(answer.getString("public_key").b64urlBytes())
        // x1·Q2 = x1·x2·G: the host's public key must be its share applied to ours.
        if (P256.multiplyX(x1, q2) != publicKey.affineX) {
            throw ZSMError("The MPC host's public key does not match its share", ZSMErrorCode.BAD_CRYPTOGRAPHIC_VALUE, traceId)
        }
        val rpId = options.getJSONObject("rp").getString("id")
        val user = options.getJSONObject("user")
        val credentialId = state.getString("credential_id")
        val rawId = credentialId.b64urlBytes()
        val coseKey = Cbor.map(
            Cbor.int(1) to Cbor.int(2), // kty: EC2
            Cbor.int(3) to Cbor.int(ES256),
            Cbor.int(-1) to Cbor.int(1), // crv: P-256
            Cbor.int(-2) to Cbor.bytes(P256.fixed32(publicKey.affineX)),
            Cbor.int(-3) to Cbor.bytes(P256.fixed32(publicKey.affineY))
        )
        val flags = FLAG_UP or FLAG_AT or userVerifiedFlag(options.optJSONObject("authenticatorSelection")?.optString("userVerification"))
        val authData = authenticatorData(rpId, flags, 0) + ByteArray(16) /* AAGUID */ +
            byteArrayOf((rawId.size shr 8).toByte(), rawId.size.toByte()) + rawId + coseKey
        val attestationObject = Cbor.map(
            Cbor.text("fmt") to Cbor.text("none"),
            Cbor.text("attStmt") to Cbor.map(),
            Cbor.text("authData") to Cbor.bytes(authData)
        )
        val clientDataJSON = clientData("webauthn.create", options.getString("challenge"), state.getString("origin"))
        val userHandle = user.getString("id")
        val share = JSONObject()
            .put("credential_id", credentialId)
            .put("x1", state.getString("x1"))
            .put("paillier_p", state.getString("paillier_p"))
            .put("paillier_q", state.getString("paillier_q"))
            .put("public_key", P256.encode(publicKey).b64url())
        val record = JSONObject()
            .put("id", credentialId)
            .put("rawId", credentialId)
            .put("type", "public-key")
            .put("rpId", rpId)
            .put("user", user)
            .put("response", JSONObject().put("userHandle", userHandle))
            .put("publicKey", P256.publicKey(publicKey).encoded.b64url())
            .put("signCount", 0)
        val storage = storage()
        // The identity ID lets the consumer-ID registry map this consumer to the user handle.
        storage.identityId = userHandle
        storage.keyset = share.toString().toByteArray()
        storage.webauthnCredential = record.toString().toByteArray()
        ZSMLogger.log("[FIDO2] MPC credential $credentialId created", level = LogLevel.INFO, traceId = traceId)
        return publicKeyCredential(
            credentialId,
            JSONObject()
                .put("clientDataJSON", clientDataJSON.b64url())
                .put("attestationObject", attestationObject.b64url())
                .put("transports", JSONArray().put("internal"))
        )
    }

    private fun webauthnGetStart(options: JSONObject, token: String?, origin: String?, traceId: String): WebAuthnGetStartResult {
        val storage = storage()
        val keyset = storage.keyset
        val stored = storage.webauthnCredential
        if (keyset == null || stored == null) {
            throw ZSMError("No MPC credential on this device", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId)
        }
        val share = JSONObject(String(keyset, Charsets.UTF_8))
        val record = JSONObject(String(stored, Charsets.UTF_8))
        val credentialId = share.getString("credential_id")
        val allowed = options.optJSONArray("allowCredentials") ?: JSONArray()
        if (allowed.length() > 0 && (0 until allowed.length()).none { sameId(allowed.optJSONObject(it)?.optString("id"), credentialId) }) {
            throw ZSMError("Credential not recognized by the relying party's request", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId)
        }
        val rpId = options.optString("rpId").ifEmpty { record.getString("rpId") }
        if (rpId != record.getString("rpId") || options.optString("challenge").isEmpty()) {
            throw ZSMError("Request options for another relying party or without challenge", ZSMErrorCode.WEBAUTHN_INVALID_CREDENTIALS, traceId)
        }
        if (origin == null) {
            throw ZSMError("No WebAuthn origin: set passkey_rp_id or sign the app", ZSMErrorCode.INVALID_CONFIG, traceId)
        }
        val signCount = record.optLong("signCount") + 1
        val authData = authenticatorData(rpId, FLAG_UP or userVerifiedFlag(options.optString("userVerification")), signCount)
        val clientDataJSON = clientData("webauthn.get", options.getString("challenge"), origin)
        val messageHash = sha256(authData + sha256(clientDataJSON))
        val nonce = P256.newKeyPair()
        val mpcRequest = JSONObject()
            .put("operation", "sign")
            .put("credential_id", credentialId)
            .put("r1", P256.encode(P256.point(nonce)).b64url())
            .put("message_hash", messageHash.b64url())
        token?.takeIf { it.isNotEmpty() }?.let { mpcRequest.put("token", it) }
        val clientState = JSONObject()
            .put("k1", P256.scalar(nonce).toByteArray().b64url())
            .put("authenticator_data", authData.b64url())
            .put("client_data_json", clientDataJSON.b64url())
            .put("sign_count", signCount)
        return WebAuthnGetStartResult(mpcRequest.toString().toByteArray(), clientState.toString().toByteArray(), options.toString().toByteArray())
    }

    private fun webauthnGetEnd(start: WebAuthnGetStartResult, answer: JSONObject, traceId: String): JSONObject {
        val state = JSONObject(String(start.clientState, Charsets.UTF_8))
        val storage = storage()
        val share = JSONObject(String(storage.keyset ?: throw ZSMError("MPC credential removed during signing", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId), Charsets.UTF_8))
        val record = JSONObject(String(storage.webauthnCredential ?: throw ZSMError("MPC credential removed during signing", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId), Charsets.UTF_8))
        val n = P256.order
        val k1 = BigInteger(1, state.getString("k1").b64urlBytes())
        // R = k1·R2 = k1·k2·G, and r is its x coordinate, as the host computed it.
        val r = P256.multiplyX(k1, P256.decode(answer.getString("r2").b64urlBytes())).mod(n)
        val paillier = PaillierKey(BigInteger(1, share.getString("paillier_p").b64urlBytes()), BigInteger(1, share.getString("paillier_q").b64urlBytes()))
        var s = k1.modInverse(n) * paillier.decrypt(BigInteger(1, answer.getString("c3").b64urlBytes())) % n
        if (r.signum() == 0 || s.signum() == 0) {
            throw ZSMError("The MPC round gave a degenerate signature", ZSMErrorCode.BAD_CRYPTOGRAPHIC_VALUE, traceId)
        }
        // Low-s form, which some verifiers insist on.
        if (s > n.shiftRight(1)) s = n - s
        val signature = P256.derSignature(r, s)
        val authData = state.getString("authenticator_data").b64urlBytes()
        val clientDataJSON = state.getString("client_data_json").b64urlBytes()
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(P256.publicKey(P256.decode(share.getString("public_key").b64urlBytes())))
        verifier.update(authData + sha256(clientDataJSON))
        if (!verifier.verify(signature)) {
            throw ZSMError("The MPC signature does not verify with the credential's public key", ZSMErrorCode.CRYPTOGRAPHIC_FAILURE, traceId)
        }
        storage.webauthnCredential = record.put("signCount", state.getLong("sign_count")).toString().toByteArray()
        val credentialId = share.getString("credential_id")
        return publicKeyCredential(
            credentialId,
            JSONObject()
                .put("clientDataJSON", clientDataJSON.b64url())
                .put("authenticatorData", authData.b64url())
                .put("signature", signature.b64url())
                .put("userHandle", record.getJSONObject("response").getString("userHandle"))
        )
    }

    /** The PublicKeyCredential JSON that carries an authenticator [response]. */
    private fun publicKeyCredential(credentialId: String, response: JSONObject): JSONObject = JSONObject()
        .put("id", credentialId)
        .put("rawId", credentialId)
        .put("type", "public-key")
        .put("authenticatorAttachment", "platform")
        .put("clientExtensionResults", JSONObject())
        .put("response", response)

    /** UV is claimed only when asked for: the SDK's biometric gate runs before such calls. */
    private fun userVerifiedFlag(userVerification: String?): Int = if (userVerification == "required") FLAG_UV else 0

    /** SHA-256(rpId) | flags | signCount (big-endian), the 37 bytes every authenticator data starts with. */
    private fun authenticatorData(rpId: String, flags: Int, signCount: Long): ByteArray =
        sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(signCount.toInt()).array()

    private fun clientData(type: String, challenge: String, origin: String): ByteArray =
        JSONObject()
            .put("type", type)
            // The challenge is re-encoded so that standard base64 from a server becomes base64url.
            .put("challenge", challenge.b64urlBytes().b64url())
            .put("origin", origin)
            .put("crossOrigin", false)
            .toString().toByteArray()

    private fun sameId(a: String?, b: String): Boolean =
        a != null && runCatching { a.b64urlBytes().contentEquals(b.b64urlBytes()) }.getOrDefault(false)

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
}
