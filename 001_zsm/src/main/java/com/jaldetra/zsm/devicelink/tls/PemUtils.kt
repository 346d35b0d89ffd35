/*
 * Turns PEM text into a fresh PKCS12 KeyStore that holds one key entry under a fixed alias with an
 * empty password. buildKeyStore parses the certificates and requires at least one before it parses
 * the key. Certificate parsing keeps the blocks read before the first failure, while key parsing
 * throws if no algorithm accepts the key.
 */
package com.jaldetra.zsm.devicelink.tls

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Parse PEM blocks into an in-memory `PKCS12` [KeyStore] holding one
 * `PrivateKeyEntry` that can be used as the source for `X509KeyManager`.
 *
 * Supports unencrypted `CERTIFICATE` blocks (leaf + optional
 * intermediates/root) and unencrypted PKCS8 `PRIVATE KEY` blocks holding an
 * RSA, EC or DSA key.
 */
object PemUtils {

    private const val ALIAS = "devicelink"

    fun buildKeyStore(certPem: String, keyPem: String): KeyStore {
        val certs = parseCertificates(certPem)
        require(certs.isNotEmpty()) { "no certificates parsed from PEM" }
        val key = parsePrivateKey(keyPem)
        return KeyStore.getInstance("PKCS12").apply {
            // The store must be loaded, even empty, before setKeyEntry, because an unloaded
            // KeyStore throws KeyStoreException.
            load(null, null)
            // The chain keeps the PEM order, and a KeyStore treats the first certificate as the
            // one that matches the key.
            setKeyEntry(ALIAS, key, CharArray(0), certs.toTypedArray<Certificate>())
        }
    }

    private fun parseCertificates(pem: String): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        val certs = mutableListOf<X509Certificate>()
        ByteArrayInputStream(pem.toByteArray(Charsets.UTF_8)).use { input ->
            while (input.available() > 0) {
                val cert = try {
                    factory.generateCertificate(input) as? X509Certificate
                } catch (_: Exception) {
                    break
                } ?: break
                certs.add(cert)
            }
        }
        return certs
    }

    private fun parsePrivateKey(pem: String): PrivateKey {
        val base64 = pem
            .replace(Regex("-----BEGIN [^-]+-----"), "")
            .replace(Regex("-----END [^-]+-----"), "")
            .replace(Regex("\\s"), "")
        val der = Base64.getDecoder().decode(base64)
        val spec = PKCS8EncodedKeySpec(der)
        val algorithms = listOf("RSA", "EC", "DSA")
        // Each algorithm gets the same DER spec, and a factory of the wrong type throws, so the
        // first algorithm that accepts the key wins.
        for (algo in algorithms) {
            try {
                return KeyFactory.getInstance(algo).generatePrivate(spec)
            } catch (_: Exception) {
                // try next
            }
        }
        throw IllegalArgumentException(
            "could not parse private key as RSA, EC, or DSA — is it PKCS8 PEM?"
        )
    }
}
