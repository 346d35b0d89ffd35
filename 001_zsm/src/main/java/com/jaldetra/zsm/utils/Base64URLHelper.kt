package com.jaldetra.zsm.utils

import com.jaldetra.zsm.core.ZSMLogger

/**
 * Utility for Base64URL encoding/decoding (Android implementation using Base64)
 */
internal object Base64URLHelper {

  /**
   * Decodes a Base64URL-encoded string to a byte array.
   * @param base64URLString The Base64URL-encoded string.
   * @return The decoded byte array, or null if decoding fails.
   */
  fun decodeBase64URLString(base64URLString: String?): ByteArray? {
    // A null, empty or whitespace-only input returns null without logging.
    if (base64URLString.isNullOrBlank()) return null
    
    // Android's standard decoder skips '-' and '_' instead of rejecting them, so input containing
    // them goes straight to the conversion below.
    return try {
      // Try decoding as standard Base64 first
      require('-' !in base64URLString && '_' !in base64URLString)
      android.util.Base64.decode(base64URLString, android.util.Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
      // Try converting URL-safe characters to standard Base64
      try {
        val standardB64 = convertURLSafeToStandardBase64(base64URLString)
        android.util.Base64.decode(standardB64, android.util.Base64.NO_WRAP)
      } catch (e: IllegalArgumentException) {
        ZSMLogger.log("[Base64URLHelper] Failed to decode Base64 string: $base64URLString")
        null
      }
    }
  }

  /**
   * Encodes a ByteArray to a Base64URL string.
   */
  fun encodeDataToBase64URLString(data: ByteArray?): String {
    data?.let {
      val str = android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP)
      // Padding is stripped, so 1 byte encodes as "AQ==" and is returned as "AQ". Null data gives
      // "", which the decoder maps back to null.
      return str.replace('+', '-').replace('/', '_').trimEnd('=')
    }
    return ""
  }

  /**
   * Converts a URL-safe Base64 string to standard Base64 with proper padding.
   */
  private fun convertURLSafeToStandardBase64(urlSafeB64: String): String {
    // Convert URL-safe characters back to standard Base64
    var standardB64 = urlSafeB64.replace('-', '+').replace('_', '/')

    // Pad with '=' to ensure length is multiple of 4
    val remainder = standardB64.length % 4
    if (remainder != 0) {
      // A 22-character input has remainder 2 and gets "==". Remainder 1 gets three '=', which no
      // valid Base64 has, so that decode still fails and returns null.
      val paddingLength = 4 - remainder
      standardB64 += "=".repeat(paddingLength)
    }
    return standardB64
  }
}
