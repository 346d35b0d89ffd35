/*
 * Stand-in for the authentication host's device-link endpoint, part of the server stand-in:
 * PATCH api/v1/device-link/sessions/{id}/challenge-response. The authenticator opens a session
 * for a new app (its public key newAppPub and a fresh challenge) and hands it to the trusted
 * app; the trusted app's SDK PATCHes the signed challenge, its key trusted_app_pub, the
 * encrypted payload for the new app and the UMFA credential. The endpoint checks the signature
 * over the challenge with trusted_app_pub and the UMFA credential with the relying party, keeps
 * what the new app needs, and answers with a freshly generated self-signed certificate for
 * localhost and its private key (PEM).
 */
package stubs.server

import com.jaldetra.zsm.devicelink.importECPublicKey
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

/** [verifyCredential] checks the trusted app's UMFA credential (an assertion) or throws. */
class DeviceLinkEndpoint(private val verifyCredential: (JSONObject) -> Any) : HttpHandler {

    /** A device-link session as the authenticator keeps it. */
    class Session(val id: String, val challenge: String, val newAppPub: String) {
        /** What the trusted app sent, once it has answered. */
        @Volatile var challengeResponse: JSONObject? = null
        /** The certificate issued to the trusted app for its localhost TLS listener. */
        @Volatile var certificate: X509Certificate? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    /** Opens a session for a new app whose P-256 public key is [newAppPub] (base64, 04||X||Y). */
    fun openSession(newAppPub: String): Session {
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val session = Session(UUID.randomUUID().toString(), Base64.getEncoder().encodeToString(challenge), newAppPub)
        sessions[session.id] = session
        return session
    }

    fun session(id: String): Session? = sessions[id]

    override fun handle(exchange: HttpExchange) {
        exchange.use {
            val parts = exchange.requestURI.path.trim('/').split('/')
            // api/v1/device-link/sessions/{id}/challenge-response
            val session = parts.getOrNull(4)?.let { sessions[it] }
            val (status, answer) = when {
                parts.size != 6 || parts[5] != "challenge-response" -> 404 to error("Not found")
                exchange.requestMethod != "PATCH" -> 405 to error("Method not allowed")
                session == null -> 404 to error("Unknown session")
                else -> respond(session, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun respond(session: Session, text: String): Pair<Int, JSONObject> {
        val body = try {
            JSONObject(text)
        } catch (e: Exception) {
            return 400 to error("Body is not JSON")
        }
        val fields = listOf("signed_challenge", "trusted_app_pub", "encrypted_payload", "trusted_app_application_id")
        fields.firstOrNull { body.optString(it).isEmpty() }?.let { return 400 to error("Missing $it") }
        if (body.optJSONObject("webauthn_credential") == null) return 400 to error("Missing webauthn_credential")
        val verified = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(importECPublicKey(Base64.getDecoder().decode(body.getString("trusted_app_pub"))))
                update(Base64.getDecoder().decode(session.challenge))
                verify(Base64.getDecoder().decode(body.getString("signed_challenge")))
            }
        } catch (e: Exception) {
            false
        }
        if (!verified) return 401 to error("Signed challenge does not verify with trusted_app_pub")
        try {
            verifyCredential(body.getJSONObject("webauthn_credential"))
        } catch (e: Exception) {
            return 401 to error("UMFA credential does not verify: ${e.message}")
        }

        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now - 60_000), Date(now + 3_600_000), name, keys.public
        ).addExtension(
            Extension.subjectAlternativeName, false,
            GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1")))
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        session.challengeResponse = body
        session.certificate = certificate
        return 200 to JSONObject()
            .put("localhost_tls_cert", pem("CERTIFICATE", certificate.encoded))
            .put("localhost_tls_priv_key", pem("PRIVATE KEY", keys.private.encoded))
    }

    /** PEM text of DER bytes: the certificate, and the private key as PKCS#8. */
    private fun pem(label: String, der: ByteArray): String =
        "-----BEGIN $label-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $label-----\n"

    private fun error(message: String) = JSONObject().put("error", message)
}
