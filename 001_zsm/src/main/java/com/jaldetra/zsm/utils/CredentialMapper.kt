/*
 * Keeps one credential ID per user ID in a private SharedPreferences file, keyed by PREFIX plus
 * the user ID. Store, lookup and remove each reject a blank user ID by logging and doing nothing,
 * and lookup then returns null. Writes go through apply(), so they show in memory at once while
 * the disk write finishes later. clearAllMappings empties the whole file. Every method takes a
 * Context only to open the same preferences file, so the calls need no set order.
 */
package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger

internal object CredentialMapper {
  private const val PREFS_NAME = "credential_mapper"
  /**
   * For userId "u1" the key is "credential_id_u1". Storing again for the same user overwrites the
   * earlier credential ID.
   */
  private const val PREFIX = "credential_id_"

  fun storeCredentialId(context: Context, userId: String, credentialId: String) {
    if (userId.isBlank() || credentialId.isBlank()) {
      ZSMLogger.log("Cannot store empty userId or credentialId")
      return
    }

    val prefs = getPreferences(context)
    prefs.edit().putString(PREFIX + userId, credentialId).apply()
    ZSMLogger.log("[CredentialMapper] Stored credential ID $credentialId for user ID $userId", LogLevel.TRACE)
  }

  fun getCredentialId(context: Context, userId: String): String? {
    if (userId.isBlank()) {
      ZSMLogger.log("Cannot lookup credential for empty userId")
      return null
    }

    val prefs = getPreferences(context)
    val credId = prefs.getString(PREFIX + userId, null)
    if (credId != null) {
      ZSMLogger.log("[CredentialMapper] Retrieved credential ID $credId for user ID $userId", LogLevel.TRACE)
    } else {
      ZSMLogger.log("[CredentialMapper] No credential ID found for user ID $userId", LogLevel.TRACE)
    }
    return credId
  }

  fun removeCredentialId(context: Context, userId: String) {
    if (userId.isBlank()) {
      ZSMLogger.log("Cannot remove credential for empty userId")
      return
    }

    val prefs = getPreferences(context)
    prefs.edit().remove(PREFIX + userId).apply()
    ZSMLogger.log("[CredentialMapper] Removed credential ID for user ID $userId", LogLevel.TRACE)
  }

  /**
   * clear() drops every entry in the "credential_mapper" file, whatever its key.
   */
  fun clearAllMappings(context: Context) {
    val prefs = getPreferences(context)
    prefs.edit().clear().apply()
    ZSMLogger.log("Cleared all credential ID mappings")
  }

  private fun getPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }
}
