package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.utils.Base64URLHelper
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement

/**
 * The device's arithmetic for two-party ECDSA on P-256. Scalars and points are drawn and combined
 * through the platform's JCA provider only (key pair generation and ECDH), so the device needs no
 * curve code of its own.
 */
internal object P256 {
    private val random = SecureRandom()

    /** Draws a fresh key pair: the private scalar is a share or a nonce, the public key its point. */
    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1"), random) }
        .generateKeyPair()

    /** The curve parameters, taken from a generated key because providers differ in naming them. */
    val params: ECParameterSpec by lazy { (newKeyPair().public as ECPublicKey).params }

    /** The group order n. */
    val order: BigInteger get() = params.order

    fun scalar(keyPair: KeyPair): BigInteger = (keyPair.private as ECPrivateKey).s

    fun point(keyPair: KeyPair): ECPoint = (keyPair.public as ECPublicKey).w

    /** The x coordinate of scalar·point: ECDH's shared secret is exactly that coordinate. */
    fun multiplyX(scalar: BigInteger, point: ECPoint): BigInteger {
        val factory = KeyFactory.getInstance("EC")
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(factory.generatePrivate(ECPrivateKeySpec(scalar, params)))
        agreement.doPhase(publicKey(point), true)
        return BigInteger(1, agreement.generateSecret())
    }

    /** A public key for [point]; the provider rejects a point that is not on the curve. */
    fun publicKey(point: ECPoint): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))

    /** SEC1 uncompressed form: 0x04 | x | y, 65 bytes. */
    fun encode(point: ECPoint): ByteArray =
        byteArrayOf(4) + fixed32(point.affineX) + fixed32(point.affineY)

    /** Reads a point from the MPC host, which must lie on the curve: y² = x³ + ax + b (mod p). */
    fun decode(encoded: ByteArray): ECPoint {
        require(encoded.size == 65 && encoded[0] == 4.toByte()) { "Not an uncompressed P-256 point" }
        val x = BigInteger(1, encoded.copyOfRange(1, 33))
        val y = BigInteger(1, encoded.copyOfRange(33, 65))
        val curve = params.curve
        val p = (curve.field as ECFieldFp).p
        require((y * y - x * x * x - curve.a * x - curve.b).mod(p).signum() == 0) { "Point is not on P-256" }
        return ECPoint(x, y)
    }

    /** Big-endian, left-padded to the 32 bytes that COSE keys and SEC1 points carry. */
    fun fixed32(value: BigInteger): ByteArray {
        val bytes = value.toByteArray().takeLast(32).toByteArray()
        return ByteArray(32 - bytes.size) + bytes
    }

    /** ASN.1 DER ECDSA-Sig-Value; toByteArray is already the minimal two's-complement INTEGER body. */
    fun derSignature(r: BigInteger, s: BigInteger): ByteArray {
        val rBytes = r.toByteArray()
        val sBytes = s.toByteArray()
        return byteArrayOf(0x30, (4 + rBytes.size + sBytes.size).toByte(), 2, rBytes.size.toByte()) +
            rBytes + byteArrayOf(2, sBytes.size.toByte()) + sBytes
    }
}

/**
 * The device's Paillier key (g = N + 1). The MPC host gets N and Enc(x1), computes on the
 * ciphertext, and only the device can read the result; 1024-bit primes leave room for the
 * integers the signing round adds up (below 2^770) without wrapping modulo N.
 */
internal class PaillierKey(val p: BigInteger, val q: BigInteger) {
    val n: BigInteger = p * q
    private val nSquared = n * n
    private val lambda = (p - BigInteger.ONE) * (q - BigInteger.ONE) / (p - BigInteger.ONE).gcd(q - BigInteger.ONE)
    private val mu = lambda.modInverse(n)

    fun encrypt(m: BigInteger): BigInteger {
        var r: BigInteger
        do {
            r = BigInteger(n.bitLength(), random).mod(n)
        } while (r.signum() == 0 || r.gcd(n) != BigInteger.ONE)
        return (BigInteger.ONE + m * n).mod(nSquared) * r.modPow(n, nSquared) % nSquared
    }

    fun decrypt(c: BigInteger): BigInteger =
        (c.modPow(lambda, nSquared) - BigInteger.ONE) / n * mu % n

    companion object {
        private val random = SecureRandom()

        fun generate(): PaillierKey {
            val p = BigInteger.probablePrime(1024, random)
            var q: BigInteger
            do {
                q = BigInteger.probablePrime(1024, random)
            } while (q == p)
            return PaillierKey(p, q)
        }
    }
}

/** The few CBOR items (RFC 8949) an attestation object and a COSE key need, in canonical order. */
internal object Cbor {
    private fun head(major: Int, value: Int): ByteArray = when {
        value < 24 -> byteArrayOf((major shl 5 or value).toByte())
        value < 256 -> byteArrayOf((major shl 5 or 24).toByte(), value.toByte())
        else -> byteArrayOf((major shl 5 or 25).toByte(), (value shr 8).toByte(), value.toByte())
    }

    fun int(value: Int): ByteArray = if (value >= 0) head(0, value) else head(1, -1 - value)

    fun bytes(value: ByteArray): ByteArray = head(2, value.size) + value

    fun text(value: String): ByteArray = value.toByteArray(Charsets.UTF_8).let { head(3, it.size) + it }

    /** The caller lists the entries in canonical key order. */
    fun map(vararg entries: Pair<ByteArray, ByteArray>): ByteArray =
        entries.fold(head(5, entries.size)) { acc, (key, value) -> acc + key + value }
}

internal fun ByteArray.b64url(): String = Base64URLHelper.encodeDataToBase64URLString(this)

/**
 * Reads base64url, or standard base64 from a server, padded or not. Android's decoder skips
 * characters outside the chosen alphabet instead of failing, so both alphabets are mapped onto
 * the URL-safe one first.
 */
internal fun String.b64urlBytes(): ByteArray =
    android.util.Base64.decode(replace('+', '-').replace('/', '_'), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
