@file:JvmName("DeviceLinkServerKt")

package com.jaldetra.zsm.devicelink

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * Extract the raw 65-byte uncompressed EC point (0x04 || x || y)
 * from an ECPublicKey:
 * 1 byte prefix (0x04) + 32-byte x + 32-byte y = 65 bytes total.
 */
fun extractUncompressedPoint(publicKey: PublicKey): ByteArray {
    // Throws ClassCastException for any non-EC key.
    val ecPubKey = publicKey as ECPublicKey
    val point = ecPubKey.w
    
    // BigInteger.toByteArray is signed. A coordinate with its top bit set comes out as 33 bytes
    // with a leading 0x00, and small values come out shorter than 32. padOrTrim normalises both
    // cases to exactly 32 bytes.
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
    
    // Signum 1 reads the bytes as an unsigned magnitude.
    val x = BigInteger(1, raw.sliceArray(1..32))
    val y = BigInteger(1, raw.sliceArray(33..64))
    
    val keyFactory = KeyFactory.getInstance("EC")
    // The secp256r1 curve parameters are taken from a throwaway generated key pair.
    val paramGen = KeyPairGenerator.getInstance("EC")
    paramGen.initialize(ECGenParameterSpec("secp256r1"))
    val ecParams = (paramGen.generateKeyPair().public as ECPublicKey).params
    
    val ecPoint = ECPoint(x, y)
    val pubKeySpec = ECPublicKeySpec(ecPoint, ecParams)
    return keyFactory.generatePublic(pubKeySpec)
}

private fun padOrTrim(bytes: ByteArray, length: Int): ByteArray {
    return when {
        bytes.size == length -> bytes
        // Keeps the low-order bytes, dropping leading sign bytes.
        bytes.size > length -> bytes.sliceArray(bytes.size - length until bytes.size)
        else -> ByteArray(length - bytes.size) + bytes
    }
}
