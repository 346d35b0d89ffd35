package com.jaldetra.zsm.utils

import java.util.UUID
import org.json.JSONObject

/**
 * A name-based (version 3) UUID of this string: the same string always gives the same UUID.
 */
fun String.toUUID(): UUID = UUID.nameUUIDFromBytes(toByteArray(Charsets.UTF_8))

/**
 * The entries as "name:value" strings, in key order.
 */
fun JSONObject.toArray(): Array<String> =
    keys().asSequence().map { "$it:${optString(it)}" }.toList().toTypedArray()

/**
 * The entries as "name:value" strings, in map order.
 */
fun Map<String, String>.toArray(): Array<String> = map { (name, value) -> "$name:$value" }.toTypedArray()

/**
 * Lower-case hexadecimal, two digits a byte.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
