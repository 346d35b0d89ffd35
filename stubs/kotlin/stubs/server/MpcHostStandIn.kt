/*
 * Stand-in for the MPC host's POST api/mpc_round (called by fido2/DefaultMPCNetworkClient for
 * fido2/FIDO2Client), served by StandInServer. It is the host's half of two-party ECDSA on P-256:
 * at "create" it draws its share x2 and keeps it per credential with the device's Paillier
 * modulus and Enc(x1); at "sign" it draws its nonce share k2 and answers the encrypted partial
 * signature that only the device can finish. Tokens presented with a round are redeemed with the
 * relying party. BouncyCastle does the curve arithmetic.
 */
package stubs.server

import java.math.BigInteger
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.math.ec.ECPoint
import org.json.JSONObject

/**
 * The MPC host. [redeemToken] checks a token for an identity (the credential's user handle) once.
 */
class MpcHostStandIn(private val redeemToken: (token: String, identityId: String) -> Boolean) {
    private class Share(val x2: BigInteger, val paillierN: BigInteger, val ckey: BigInteger, val userHandle: String)

    private val curve = SECNamedCurves.getByName("secp256r1")
    private val n: BigInteger = curve.n
    private val random = SecureRandom()
    private val shares = ConcurrentHashMap<String, Share>()

    /** One round: {"operation": "create" | "sign", ...}. */
    fun round(body: JSONObject): JSONObject = when (body.optString("operation")) {
        "create" -> create(body)
        "sign" -> sign(body)
        else -> throw HttpFailure(400, "Unknown operation: ${body.optString("operation")}")
    }

    private fun create(body: JSONObject): JSONObject {
        val credentialId = body.required("credential_id")
        val userHandle = body.required("user_handle")
        val q1 = point(body, "q1")
        val paillierN = number(body, "paillier_n")
        val ckey = number(body, "ckey")
        if (paillierN.bitLength() < 2046) throw HttpFailure(400, "Paillier modulus too small")
        if (ckey.signum() <= 0 || ckey >= paillierN * paillierN) throw HttpFailure(400, "ckey is not a Paillier ciphertext")
        checkToken(body, "pairing_token", userHandle)
        val x2 = scalar()
        if (shares.putIfAbsent(credentialId, Share(x2, paillierN, ckey, userHandle)) != null) {
            throw HttpFailure(409, "Credential ID already in use")
        }
        return JSONObject()
            .put("q2", curve.g.multiply(x2).getEncoded(false).b64url())
            .put("public_key", q1.multiply(x2).normalize().getEncoded(false).b64url())
    }

    private fun sign(body: JSONObject): JSONObject {
        val share = shares[body.required("credential_id")] ?: throw HttpFailure(404, "Unknown credential")
        val r1 = point(body, "r1")
        val hash = body.required("message_hash").b64urlBytes()
        if (hash.size != 32) throw HttpFailure(400, "message_hash must be a SHA-256 digest")
        checkToken(body, "token", share.userHandle)
        val h = BigInteger(1, hash).mod(n)
        var k2: BigInteger
        var r: BigInteger
        do {
            k2 = scalar()
            r = r1.multiply(k2).normalize().affineXCoord.toBigInteger().mod(n)
        } while (r.signum() == 0)
        val k2Inverse = k2.modInverse(n)
        val nSquared = share.paillierN * share.paillierN
        // Enc(ρ·n + k2⁻¹·h) hides the partial value; ckey^(k2⁻¹·r·x2) adds k2⁻¹·r·x2·x1 under encryption.
        val rho = BigInteger(2 * n.bitLength(), random)
        val c1 = encrypt(share.paillierN, rho * n + k2Inverse * h % n)
        val c2 = share.ckey.modPow(k2Inverse * r % n * share.x2 % n, nSquared)
        return JSONObject()
            .put("r2", curve.g.multiply(k2).getEncoded(false).b64url())
            .put("c3", (c1 * c2 % nSquared).toByteArray().b64url())
    }

    /** A token is optional, but one that is presented must be valid for this identity. */
    private fun checkToken(body: JSONObject, field: String, identityId: String) {
        val token = body.optString(field)
        if (token.isNotEmpty() && !redeemToken(token, identityId)) throw HttpFailure(401, "$field not valid for this identity")
    }

    private fun encrypt(paillierN: BigInteger, m: BigInteger): BigInteger {
        val nSquared = paillierN * paillierN
        var r: BigInteger
        do {
            r = BigInteger(paillierN.bitLength(), random).mod(paillierN)
        } while (r.signum() == 0 || r.gcd(paillierN) != BigInteger.ONE)
        return (BigInteger.ONE + m * paillierN).mod(nSquared) * r.modPow(paillierN, nSquared) % nSquared
    }

    private fun scalar(): BigInteger {
        var k: BigInteger
        do {
            k = BigInteger(n.bitLength(), random)
        } while (k.signum() == 0 || k >= n)
        return k
    }

    private fun point(body: JSONObject, field: String): ECPoint = try {
        curve.curve.decodePoint(body.required(field).b64urlBytes()).also { require(!it.isInfinity) }
    } catch (e: IllegalArgumentException) {
        throw HttpFailure(400, "$field is not a P-256 point")
    }

    private fun number(body: JSONObject, field: String) = BigInteger(1, body.required(field).b64urlBytes())
}
