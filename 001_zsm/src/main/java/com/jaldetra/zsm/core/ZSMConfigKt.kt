@file:JvmName("ZSMConfigKt")

package com.jaldetra.zsm.core

import org.json.JSONObject
import java.net.URI

/**
 * Normalize a URL by removing trailing slashes.
 */
internal fun normalizeUrl(url: String): String = url.trimEnd('/')
internal fun normalizePasskeyRpId(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val trimmed = value.trim().trimEnd('/')
    val normalized = try {
        val uri = URI(trimmed)
        uri.host?.takeIf { it.isNotBlank() }
            ?: trimmed.removePrefix("https://").removePrefix("http://").substringBefore('/')
    } catch (_: Exception) {
        trimmed.removePrefix("https://").removePrefix("http://").substringBefore('/')
    }
    return normalized.takeIf { it.isNotBlank() }
}

/** Safely read a trimmed non-empty string from JSONObject, or null if missing/blank. */
fun JSONObject.optTrimmed(key: String): String? = optString(key).trim().takeIf { it.isNotEmpty() }
