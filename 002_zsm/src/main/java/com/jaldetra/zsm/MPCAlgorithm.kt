package com.jaldetra.zsm

/**
 * The codes group by family: 16 for EC, 32–34 for RSA, 48–49 for AES.
 */
enum class MPCAlgorithm(val value: Int) {
    ECDSAP256(16),

    RSA2048(32),
    RSA3072(33),
    RSA4096(34),

    /**
     * ECB mode reveals patterns in the plaintext.
     */
    AES128ECB(48),

    AES128CTR(49),
}
