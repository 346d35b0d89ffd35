package com.jaldetra.zsm.crypto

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

    AES128CTR(49);

    companion object {
        /**
         * Matches [name] case-insensitively against the algorithm names; null or an unknown name
         * gives [default].
         */
        @JvmStatic
        fun fromStringOrDefault(name: String?, default: MPCAlgorithm): MPCAlgorithm =
            entries.find { it.name.equals(name?.trim(), ignoreCase = true) } ?: default
    }
}
