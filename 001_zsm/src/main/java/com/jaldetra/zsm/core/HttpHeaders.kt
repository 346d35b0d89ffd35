package com.jaldetra.zsm.core

import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Centralized HTTP header constants for the ZSM SDK.
 */
object HttpHeaders {
    // Custom headers
    const val X_SDK_VERSION = "X-SDK-Version"

    /**
     * SDK version JSON for X-SDK-Version header.
     * Identifies the SDK version to the server.
     */
    val sdkVersionJson: String by lazy {
        // Builds the JSON once, on first use, and reuses the same string for every request, e.g.
        // {"Android":"2.8.5"}.
        JSONObject().apply {
            put("Android", "2.8.5")
        }.toString()
    }

    /**
     * Add common SDK headers to an HTTP connection.
     * Should be called after setting up the connection but before making the request.
     */
    fun addCommonHeaders(connection: HttpURLConnection) {
        // setRequestProperty replaces any earlier value for this header and throws
        // IllegalStateException once the connection is connected.
        connection.setRequestProperty(X_SDK_VERSION, sdkVersionJson)
    }
}
