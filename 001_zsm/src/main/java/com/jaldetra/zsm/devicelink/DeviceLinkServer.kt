/*
 * Runs a single-use TLS WebSocket server on the loopback address that accepts one AES-GCM
 * encrypted JSON message. It checks the message's signedChallenge against the expected value and
 * replies with the installationId, encrypted under the same key. Callers create and start it
 * through startOnPortEcdh and learn the outcome from onComplete. The shared connectionHandled flag
 * makes sure only the first message received is ever processed. The top-level helpers convert
 * between an EC public key and its raw 65-byte uncompressed secp256r1 point.
 */
package com.jaldetra.zsm.devicelink

import android.util.Log
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * Ephemeral WSS server for device-link.
 *
 * Lifecycle:
 * 1. Server listens on 127.0.0.1:<port> over TLS
 * 2. New App connects via WebSocket
 * 3. Server receives AES-GCM encrypted message (base64)
 * 4. Server decrypts and validates the signed challenge
 * 5. Server sends the encrypted installationId back to New App
 */
class DeviceLinkServer private constructor(
    @JvmField val port: Int,
    private val aesKey: SecretKeySpec,
    private val expectedSignedChallenge: String,
    private val response: DeviceLinkResponse,
    private val onComplete: (Boolean) -> Unit,
    sslContext: SSLContext
) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    /**
     * Flipped to true by the first message on any connection. From then on, later messages are
     * closed without calling onComplete, and new connections are refused in onOpen.
     */
    private val connectionHandled = AtomicBoolean(false)

    init {
        // Serve over TLS using the supplied SSL context.
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(sslContext))
    }

    companion object {
        private const val TAG = "DeviceLinkServer"

        /**
         * Builds and starts the server in one step. It returns null, after logging, if
         * construction or start() throws, so callers must handle a null server.
         */
        fun startOnPortEcdh(
            port: Int,
            aesKey: SecretKeySpec,
            expectedSignedChallenge: String,
            response: DeviceLinkResponse,
            sslContext: SSLContext,
            onComplete: (Boolean) -> Unit
        ): DeviceLinkServer? {
            return try {
                val server = DeviceLinkServer(port, aesKey, expectedSignedChallenge, response, onComplete, sslContext)
                server.start()
                Log.i(TAG, "Started device-link server on port $port (TLS)")
                server
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start server on port $port: ${e.message}")
                null
            }
        }
    }

    override fun onStart() {
        Log.d(TAG, "WebSocket server listening on port $port")
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // This only rejects once a message has been taken. Connections opened earlier stay open,
        // but whichever one sends first is the one processed.
        if (connectionHandled.get()) {
            Log.w(TAG, "Rejecting second connection")
            conn.close()
            return
        }

        Log.i(TAG, "NewApp connected, waiting for encrypted payload...")
    }

    @Suppress("TooGenericExceptionCaught")
    override fun onMessage(conn: WebSocket, message: String) {
        // compareAndSet makes the claim atomic. If two messages race, exactly one proceeds and the
        // other is closed with no onComplete call.
        if (!connectionHandled.compareAndSet(false, true)) {
            conn.close()
            return
        }

        try {
            // 1. Decode base64 → iv (12 bytes) + ciphertext + tag
            val combined = Base64.getDecoder().decode(message.trim())
            // iv (12) + tag (16) + at least one byte of ciphertext
            if (combined.size < 29) {
                Log.e(TAG, "Encrypted message too short: ${combined.size} bytes")
                conn.close()
                onComplete(false)
                return
            }

            // The tag stays at the end of the ciphertext because Java's GCM decryption expects the
            // tag appended. For example, 40 decoded bytes give a 12-byte iv and 28 bytes of
            // ciphertext plus tag, which yield 12 plaintext bytes.
            val iv = combined.sliceArray(0 until 12)
            val ciphertext = combined.sliceArray(12 until combined.size)

            // 2. Decrypt with AES-GCM
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag matches the 16 bytes counted in the length check. A wrong key or
            // altered data makes doFinal throw, and the catch below reports false.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
            val plaintext = cipher.doFinal(ciphertext)

            Log.d(TAG, "Decrypted NewApp message")

            // 3. Parse the NewApp JSON payload
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            // getString throws if either field is missing, which also ends in the catch block with
            // onComplete(false).
            val userId = json.getString("userId")
            val signedChallenge = json.getString("signedChallenge")

            // 4. Validate signedChallenge matches the expected one
            if (signedChallenge != expectedSignedChallenge) {
                Log.e(TAG, "signedChallenge mismatch — rejecting")
                conn.close()
                onComplete(false)
                return
            }
            Log.i(TAG, "Validated signedChallenge for userId=${userId.take(8)}...")

            // 5. Build response JSON and encrypt with AES-GCM
            val responsePlaintext = JSONObject().apply {
                put("installationId", response.installationId)
            }.toString().toByteArray(Charsets.UTF_8)

            val encCipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Initialising without an IV lets the cipher pick a fresh one, so a key and IV pair is
            // never reused. The reply then follows the same iv + ciphertext + tag layout as the
            // incoming message.
            encCipher.init(Cipher.ENCRYPT_MODE, aesKey)
            val encIv = encCipher.iv // generated by the cipher
            val encCiphertext = encCipher.doFinal(responsePlaintext)

            // 6. Send back as base64(iv + ciphertext + tag)
            val result = Base64.getEncoder().encodeToString(encIv + encCiphertext)
            conn.send(result)
            Log.i(TAG, "Sent encrypted installationId to NewApp")
            onComplete(true)
        } catch (e: Exception) {
            Log.e(TAG, "Device-link error: ${e.message}", e)
            conn.close()
            onComplete(false)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        Log.d(TAG, "Connection closed: $reason")
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Log.e(TAG, "WebSocket error: ${ex.message}")
    }

    fun shutdown() {
        Log.i(TAG, "Shutting down device-link server on port $port")
        try {
            // Waits up to 1000 ms for connections to close, and swallows any failure so shutdown
            // never throws.
            stop(1000)
        } catch (e: Exception) {
            Log.w(TAG, "Shutdown error: ${e.message}")
        }
    }
}

/**
 * Extract the raw 65-byte uncompressed EC point (0x04 || x || y)
 * from an ECPublicKey:
 * 1 byte prefix (0x04) + 32-byte x + 32-byte y = 65 bytes total.
 */
fun extractUncompressedPoint(publicKey: PublicKey): ByteArray {
    // A non-EC key fails this cast with ClassCastException.
    val ecPubKey = publicKey as ECPublicKey
    val point = ecPubKey.w
    
    // BigInteger.toByteArray is signed and minimal, so a coordinate can come back as 33 bytes with
    // a leading zero, or shorter than 32. padOrTrim normalises both cases to exactly 32.
    val x = padOrTrim(point.affineX.toByteArray(), 32)
    val y = padOrTrim(point.affineY.toByteArray(), 32)
    
    return byteArrayOf(0x04) + x + y
}

/**
 * Import a raw 65-byte uncompressed EC public key (0x04 || x || y)
 * on secp256r1 into a Java PublicKey.
 */
fun importECPublicKey(raw: ByteArray): PublicKey {
    require(raw.size == 65 && raw[0] == 0x04.toByte()) {
        "Expected 65-byte uncompressed EC point"
    }
    
    // Signum 1 reads the bytes as unsigned, so a high first byte does not produce a negative
    // coordinate.
    val x = BigInteger(1, raw.sliceArray(1..32))
    val y = BigInteger(1, raw.sliceArray(33..64))
    
    val keyFactory = KeyFactory.getInstance("EC")
    // A throwaway key pair is generated only to obtain the secp256r1 curve parameters for the key
    // spec.
    val paramGen = KeyPairGenerator.getInstance("EC")
    paramGen.initialize(ECGenParameterSpec("secp256r1"))
    val ecParams = (paramGen.generateKeyPair().public as ECPublicKey).params
    
    val ecPoint = ECPoint(x, y)
    val pubKeySpec = ECPublicKeySpec(ecPoint, ecParams)
    return keyFactory.generatePublic(pubKeySpec)
}

/**
 * Keeps the last length bytes or left-pads with zeros. For example, 33 bytes starting with a 0x00
 * sign byte drop that byte, and 31 bytes get one zero prepended.
 */
private fun padOrTrim(bytes: ByteArray, length: Int): ByteArray {
    return when {
        bytes.size == length -> bytes
        bytes.size > length -> bytes.sliceArray(bytes.size - length until bytes.size)
        else -> ByteArray(length - bytes.size) + bytes
    }
}
