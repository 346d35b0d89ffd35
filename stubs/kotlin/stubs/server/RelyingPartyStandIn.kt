/*
 * Stand-in for the authentication host's relying-party endpoints that umfa/RelyingParty.kt calls
 * (api/webauthn/..., api/passkey/..., api/umfa/check-identity, api/v1/enrollment-details), served
 * by StandInServer. It keeps identities (lower-case UUIDs) per customer_defined_identifier, issues
 * fresh single-use challenges, stores credentials at registration finish from their attestation
 * objects and verifies assertions against them (webauthn4j does the WebAuthn checks; a userHandle
 * must be the owning identity's), and issues the tokens that the MPC host redeems. An unknown user
 * gets 401.
 */
package stubs.server

import com.webauthn4j.WebAuthnManager
import com.webauthn4j.credential.CredentialRecordImpl
import com.webauthn4j.data.AuthenticationParameters
import com.webauthn4j.data.PublicKeyCredentialParameters
import com.webauthn4j.data.PublicKeyCredentialType
import com.webauthn4j.data.RegistrationParameters
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier
import com.webauthn4j.data.client.Origin
import com.webauthn4j.data.client.challenge.DefaultChallenge
import com.webauthn4j.server.OriginPredicate
import com.webauthn4j.server.ServerProperty
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relying party. [rpId] is the WebAuthn RP ID; accepted origins are `https://<rpId>` (what
 * the SDK sends when passkey_rp_id is its host) and Android app origins (`android:apk-key-hash:`).
 */
class RelyingPartyStandIn(val rpId: String) {
    /** MPC credentials register through api/webauthn, passkeys through api/passkey. */
    enum class Kind { MPC, PASSKEY }

    private class Identity(val id: String, val userId: String) {
        val credentials = mutableListOf<Credential>()
        fun has(kind: Kind) = credentials.any { it.kind == kind }
    }

    private class Credential(val id: String, val kind: Kind, val record: CredentialRecordImpl)

    /** An issued challenge: for which identity, ceremony and kind, and which credentials may answer it. */
    private class Pending(val challenge: String, val identity: Identity, val type: String, val kind: Kind, val allowed: List<String>, val expires: Long)

    private class Grant(val identityId: String, val expires: Long)

    private val random = SecureRandom()
    private val webAuthn = WebAuthnManager.createNonStrictWebAuthnManager()
    private val identities = mutableMapOf<String, Identity>()
    private val challenges = mutableMapOf<String, Pending>()
    private val tokens = mutableMapOf<String, Grant>()

    /** The endpoints, keyed "METHOD path". */
    internal fun routes(): Map<String, (JSONObject) -> JSONObject> = mapOf(
        "POST api/umfa/check-identity" to ::checkIdentity,
        "POST api/webauthn/registration/create-identity-then-start" to { b -> registrationStart(b, Kind.MPC, create = true) },
        "POST api/webauthn/registration/start" to { b -> registrationStart(b, Kind.MPC, create = false) },
        "POST api/webauthn/registration/finish" to { b -> registrationFinish(b, Kind.MPC) },
        "POST api/webauthn/authentication/start" to { b -> authenticationStart(b, Kind.MPC) },
        "POST api/passkey/registration/create-identity-then-start" to { b -> registrationStart(b, Kind.PASSKEY, create = true) },
        "POST api/passkey/registration/finish" to { b -> registrationFinish(b, Kind.PASSKEY) },
        "POST api/passkey/authentication/start" to { b -> authenticationStart(b, Kind.PASSKEY) },
        "POST api/passkey/authentication/finish" to ::passkeyAuthenticationFinish,
        "POST api/passkey/bootstrap/start" to ::bootstrapStart,
        "POST api/v1/enrollment-details" to ::enrollmentDetails
    ).mapValues { (_, handler) -> { body: JSONObject -> synchronized(this) { handler(body) } } }

    /**
     * Verifies an assertion against the challenge this relying party issued for it and the public
     * key stored at registration, as an authentication finish does; answers the identity ID.
     * Throws [HttpFailure] when it does not verify.
     */
    fun verifyAssertion(credential: JSONObject): String = synchronized(this) { checkAssertion(credential).first.identity.id }

    /** Redeems a token once for [identityId]; false when unknown, expired, used or another identity's. */
    fun redeemToken(token: String, identityId: String): Boolean = synchronized(this) {
        val grant = tokens.remove(token)
        grant != null && grant.expires > System.currentTimeMillis() && grant.identityId == identityId
    }

    private fun checkIdentity(body: JSONObject): JSONObject {
        val identity = if (body.optString("create_new_identity") == "true") identityFor(body) else user(body)
        return JSONObject().put("identity_id", identity.id).put("consumerId", identity.id)
            .put("customer_defined_identifier", identity.userId)
    }

    private fun registrationStart(body: JSONObject, kind: Kind, create: Boolean): JSONObject {
        val identity = if (create) identityFor(body) else user(body)
        return JSONObject().put("identity_id", identity.id).put("ccr", JSONObject().put("publicKey", creationOptions(identity, kind)))
    }

    private fun registrationFinish(body: JSONObject, kind: Kind): JSONObject {
        val identity = user(body)
        val credential = body.optJSONObject("credential") ?: throw HttpFailure(400, "Missing field: credential")
        val pending = takeChallenge(credential, "webauthn.create", kind, identity)
        val data = try {
            webAuthn.verifyRegistrationResponseJSON(
                standard(credential, "clientDataJSON", "attestationObject", "transports").toString(),
                RegistrationParameters(serverProperty(pending), listOf(PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.ES256)), false, true)
            )
        } catch (e: Exception) {
            throw HttpFailure(400, "Registration not verified: ${e.message}")
        }
        val id = data.attestationObject!!.authenticatorData.attestedCredentialData!!.credentialId.b64url()
        if (identities.values.any { other -> other.credentials.any { it.id == id } }) throw HttpFailure(409, "Credential already registered")
        identity.credentials += Credential(id, kind, CredentialRecordImpl(data.attestationObject!!, data.collectedClientData, data.clientExtensions, data.transports))
        val answer = JSONObject().put("status", "ok").put("identity_id", identity.id).put("credential_id", id)
        // A passkey user without an MPC credential is handed over to MPC creation with a pairing
        // token; one with MPC (a chained registration) to a chain round, which its MPC credential signs.
        if (kind == Kind.PASSKEY && !identity.has(Kind.MPC)) {
            answer.put("token", issueToken(identity)).put("linked_zsm_public_key", creationOptions(identity, Kind.MPC))
        } else if (kind == Kind.PASSKEY) {
            val mpc = identity.credentials.filter { it.kind == Kind.MPC }
            answer.put("token", issueToken(identity)).put("rcr", JSONObject().put("publicKey", requestOptions(identity, Kind.MPC, mpc)))
        }
        return answer
    }

    private fun authenticationStart(body: JSONObject, kind: Kind): JSONObject {
        val identity = user(body)
        val credentialId = body.optString("credential_id")
        val credentials = identity.credentials.filter { it.kind == kind && (credentialId.isEmpty() || it.id == normalized(credentialId)) }
        if (credentials.isEmpty()) throw HttpFailure(401, "Credential not recognized for this user")
        return JSONObject().put("identity_id", identity.id).put("rcr", JSONObject().put("publicKey", requestOptions(identity, kind, credentials)))
    }

    private fun passkeyAuthenticationFinish(body: JSONObject): JSONObject {
        val identity = user(body)
        val credential = body.optJSONObject("credential") ?: throw HttpFailure(400, "Missing field: credential")
        val (pending, _) = checkAssertion(credential)
        if (pending.identity !== identity || pending.kind != Kind.PASSKEY) throw HttpFailure(401, "Passkey not recognized for this user")
        val answer = JSONObject().put("status", "ok").put("identity_id", identity.id).put("token", issueToken(identity))
        // The token authorizes the MPC step that follows: signing if the user has MPC, else creating it.
        val mpc = identity.credentials.filter { it.kind == Kind.MPC }
        return if (mpc.isNotEmpty()) {
            answer.put("rcr", JSONObject().put("publicKey", requestOptions(identity, Kind.MPC, mpc)))
        } else {
            answer.put("ccr", JSONObject().put("publicKey", creationOptions(identity, Kind.MPC)))
        }
    }

    private fun bootstrapStart(body: JSONObject): JSONObject {
        val identity = identities[body.required("customer_defined_identifier")]
            ?: return JSONObject().put("message", "User not found")
        val state = JSONObject().put("identity_id", identity.id).put("hasZSMCred", identity.has(Kind.MPC)).put("hasPKPCred", identity.has(Kind.PASSKEY))
        // RelyingParty reads the flags from rcr when there is one, so rcr carries them too.
        if (identity.has(Kind.PASSKEY)) {
            val passkeys = identity.credentials.filter { it.kind == Kind.PASSKEY }
            state.put("rcr", JSONObject(state.toString()).put("publicKey", requestOptions(identity, Kind.PASSKEY, passkeys)))
        }
        return state
    }

    /** Answers both spellings the SDK's readers use. */
    private fun enrollmentDetails(body: JSONObject): JSONObject {
        val identity = user(body)
        return JSONObject().put("identity_id", identity.id).put("identityId", identity.id)
            .put("zsm_active", identity.has(Kind.MPC)).put("hasMpcCredential", identity.has(Kind.MPC))
            .put("passkey_active", identity.has(Kind.PASSKEY)).put("hasPasskeyCredential", identity.has(Kind.PASSKEY))
    }

    /** The user named by the request; 401 when unknown or when identity_id names another identity. */
    private fun user(body: JSONObject): Identity {
        val identity = identities[body.required("customer_defined_identifier")] ?: throw HttpFailure(401, "User not found")
        val claimed = body.optString("identity_id")
        if (claimed.isNotEmpty() && claimed != identity.id) throw HttpFailure(401, "Identity does not belong to this user")
        return identity
    }

    private fun identityFor(body: JSONObject): Identity {
        val userId = body.required("customer_defined_identifier")
        return identities[userId]?.let { user(body) } ?: run {
            if (body.optString("identity_id").isNotEmpty()) throw HttpFailure(401, "User not found")
            Identity(UUID.randomUUID().toString(), userId).also { identities[userId] = it }
        }
    }

    /** user.id is the identity ID itself, which the SDK reads back as the user handle. */
    private fun creationOptions(identity: Identity, kind: Kind): JSONObject = JSONObject()
        .put("challenge", issueChallenge(identity, "webauthn.create", kind, emptyList()))
        .put("rp", JSONObject().put("id", rpId).put("name", "Security stand-in"))
        .put("user", JSONObject().put("id", identity.id).put("name", identity.userId).put("displayName", identity.userId))
        .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
        .put("timeout", 60000)
        .put("attestation", "none")
        .put("authenticatorSelection", JSONObject()
            .put("residentKey", if (kind == Kind.PASSKEY) "required" else "discouraged")
            .put("userVerification", "preferred"))

    private fun requestOptions(identity: Identity, kind: Kind, credentials: List<Credential>): JSONObject = JSONObject()
        .put("challenge", issueChallenge(identity, "webauthn.get", kind, credentials.map { it.id }))
        .put("rpId", rpId)
        .put("timeout", 60000)
        .put("userVerification", "preferred")
        .put("allowCredentials", JSONArray(credentials.map { JSONObject().put("type", "public-key").put("id", it.id) }))

    private fun checkAssertion(credential: JSONObject): Pair<Pending, Credential> {
        val clientData = clientData(credential)
        val pending = challenges.remove(clientData.optString("challenge"))?.takeIf { it.type == "webauthn.get" && it.expires > System.currentTimeMillis() }
            ?: throw HttpFailure(400, "Challenge not issued, expired or already used")
        val id = normalized(credential.optString("rawId", credential.optString("id")))
        val stored = pending.identity.credentials.firstOrNull { it.id == id && it.kind == pending.kind && it.id in pending.allowed }
            ?: throw HttpFailure(401, "Credential not recognized")
        val userHandle = (credential.getJSONObject("response").opt("userHandle") as? String).orEmpty()
        if (userHandle.isNotEmpty() && normalized(userHandle) != normalized(pending.identity.id)) throw HttpFailure(401, "User handle is not the credential owner's")
        val data = try {
            webAuthn.verifyAuthenticationResponseJSON(
                standard(credential, "clientDataJSON", "authenticatorData", "signature", "userHandle").toString(),
                AuthenticationParameters(serverProperty(pending), stored.record, null, false, true)
            )
        } catch (e: Exception) {
            throw HttpFailure(401, "Assertion not verified: ${e.message}")
        }
        stored.record.counter = data.authenticatorData!!.signCount
        return pending to stored
    }

    private fun takeChallenge(credential: JSONObject, type: String, kind: Kind, identity: Identity): Pending =
        challenges.remove(clientData(credential).optString("challenge"))
            ?.takeIf { it.type == type && it.kind == kind && it.identity === identity && it.expires > System.currentTimeMillis() }
            ?: throw HttpFailure(400, "Challenge not issued for this ceremony, expired or already used")

    private fun clientData(credential: JSONObject): JSONObject = try {
        JSONObject(credential.getJSONObject("response").getString("clientDataJSON").b64urlBytes().toString(Charsets.UTF_8))
    } catch (e: org.json.JSONException) {
        throw HttpFailure(400, "Credential without readable clientDataJSON")
    }

    private fun serverProperty(pending: Pending): ServerProperty = ServerProperty.builder()
        .originPredicate(OriginPredicate { origin: Origin -> origin.toString() == "https://$rpId" || origin.toString().startsWith("android:apk-key-hash:") })
        .rpId(rpId)
        .challenge(DefaultChallenge(pending.challenge))
        .build()

    private fun issueChallenge(identity: Identity, type: String, kind: Kind, allowed: List<String>): String =
        ByteArray(32).also(random::nextBytes).b64url().also { challenges[it] = Pending(it, identity, type, kind, allowed, expiry()) }

    private fun issueToken(identity: Identity): String =
        ByteArray(32).also(random::nextBytes).b64url().also { tokens[it] = Grant(identity.id, expiry()) }

    private fun expiry() = System.currentTimeMillis() + 5 * 60_000

    /** Only the fields of the standard response JSON, so that extra fields from clients do not upset the parser. */
    private fun standard(credential: JSONObject, vararg responseFields: String): JSONObject {
        val response = credential.getJSONObject("response")
        val kept = JSONObject()
        responseFields.forEach { name -> response.opt(name)?.takeIf { it != JSONObject.NULL }?.let { kept.put(name, it) } }
        return JSONObject()
            .put("id", credential.optString("id", credential.optString("rawId")))
            .put("rawId", credential.optString("rawId", credential.optString("id")))
            .put("type", "public-key")
            .put("response", kept)
            .put("clientExtensionResults", credential.optJSONObject("clientExtensionResults") ?: JSONObject())
    }

    private fun normalized(id: String): String = id.b64urlBytes().b64url()
}
