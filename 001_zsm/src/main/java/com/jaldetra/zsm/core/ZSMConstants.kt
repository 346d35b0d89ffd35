package com.jaldetra.zsm.core

/**
 * Constants for ZSM SDK.
 */
object ZSMConstants {
    /**
     * These are preference file names. Renaming one points at a different file, so existing stored
     * data would no longer be read.
     */
    object SharedPrefs {
        const val ZSM = "ZSM"
        const val ZSM_SECURE_STORAGE = "ZSM_SECURE_STORAGE"
        const val IDENTITY_MAPPER = "identity_mapper"
        // UMFA metadata storage
        const val UMFA_METADATA = "umfa_metadata"
    }
}
