/*
 * Sends one MPC round as a JSON POST to the host's mpc_round endpoint and reports the parsed JSON
 * reply or an error through a callback. Each call starts its own thread for the blocking
 * HttpURLConnection work and logs the request and response details at debug level. Every outcome
 * is delivered to the completion once, posted to the main looper through a handler that all calls
 * share: success, a non-200 status, a body that is not JSON, or any thrown exception.
 */
package com.jaldetra.zsm.fido2

import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.HttpHeaders
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Default implementation of MPCNetworkClient
 */
internal class DefaultMPCNetworkClient(
    private val hostUrl: String,
    private val apiKey: String? = null,
    private val timeoutMs: Int = 30000
) : MPCNetworkClient {

    /**
     * The handler is bound to the main looper, not to the calling thread, so completions run on
     * the main thread whichever thread called performMPCRound.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun performMPCRound(
        mpcRequest: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        // A new thread is started for every call, so concurrent rounds each hold their own thread
        // and connection.
        thread {
            try {
                // A malformed hostUrl throws MalformedURLException here, and the outer catch
                // reports it as a network error.
                val url = URL("${hostUrl}/api/mpc_round")
                val connection = url.openConnection() as HttpURLConnection

                // Log request details
                ZSMLogger.log(
                    "[HTTP] === MPC Request ===",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] URL: $url",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] Method: POST",
                    level = LogLevel.DEBUG
                )

                // All request properties must be set before outputStream is opened, because that
                // opening connects, and HttpURLConnection rejects header changes after connecting.
                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")

                    // Add common headers
                    HttpHeaders.addCommonHeaders(this)

                    // Add Authorization header if API key is provided
                    apiKey?.let {
                        setRequestProperty("Authorization", "Bearer $it")
                        ZSMLogger.log(
                            "[HTTP] Authorization: Bearer [API_KEY]",
                            level = LogLevel.DEBUG
                        )
                    }

                    // doOutput enables the request body, and timeoutMs applies separately to the
                    // connect and to each read.
                    doOutput = true
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                }

                // Log request headers
                ZSMLogger.log(
                    "[HTTP] Request Headers:",
                    level = LogLevel.DEBUG
                )
                // The properties are read before the body is written, because requestProperties
                // throws IllegalStateException once the connection is open.
                connection.requestProperties.forEach { (key, values) ->
                    if (key != "Authorization") { // Logged above as a placeholder
                        ZSMLogger.log(
                            "[HTTP] - $key: ${values.joinToString(", ")}",
                            level = LogLevel.DEBUG
                        )
                    }
                }

                // Log request body
                val requestBody = mpcRequest.toString()
                ZSMLogger.log(
                    "[HTTP] Request Body: $requestBody",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] Request Body Size: ${requestBody.length} characters",
                    level = LogLevel.DEBUG
                )

                // Write request body
                connection.outputStream.use { output ->
                    output.write(requestBody.toByteArray())
                }

                // Reading responseCode sends the request and waits for the status line; an error
                // status does not throw here, but an I/O failure does.
                val responseCode = connection.responseCode

                ZSMLogger.log(
                    "[HTTP] === MPC Response ===",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] Response Code: $responseCode",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] Response Message: ${connection.responseMessage}",
                    level = LogLevel.DEBUG
                )

                // Log response headers
                ZSMLogger.log(
                    "[HTTP] Response Headers:",
                    level = LogLevel.DEBUG
                )
                // The status line appears in headerFields under a null key, so it is logged as
                // Status.
                connection.headerFields.forEach { (key, values) ->
                    val headerKey = key ?: "Status"
                    ZSMLogger.log(
                        "[HTTP] - $headerKey: ${values.joinToString(", ")}",
                        level = LogLevel.DEBUG
                    )
                }

                // Only 200 counts as success, so any other code, including 201 or 204, takes the
                // error path.
                if (responseCode != 200) {
                    // errorStream can be null when the server sent no error body; then the
                    // fallback gives, for example, "MPC round failed: HTTP 503 - HTTP 503".
                    val errorText = connection.errorStream?.bufferedReader()?.use { reader ->
                        reader.readText()
                    } ?: "HTTP $responseCode"

                    ZSMLogger.log(
                        "[HTTP] Error Response Body: $errorText",
                        level = LogLevel.ERROR
                    )
                    ZSMLogger.log(
                        "[HTTP] Error Response Size: ${errorText.length} characters",
                        level = LogLevel.ERROR
                    )

                    mainHandler.post {
                        completion(null, ZSMError("MPC round failed: HTTP $responseCode - $errorText"))
                    }
                    // Returning here stops the success path from also reading inputStream, which
                    // would throw for an error status and post a second completion.
                    return@thread
                }

                // Read successful response
                val responseText = connection.inputStream.bufferedReader().use { reader ->
                    reader.readText()
                }

                // Log response body
                ZSMLogger.log(
                    "[HTTP] Response Body: $responseText",
                    level = LogLevel.DEBUG
                )
                ZSMLogger.log(
                    "[HTTP] Response Body Size: ${responseText.length} characters",
                    level = LogLevel.DEBUG
                )

                // A separate try sets a malformed body apart from network failures; for example, a
                // body of [] or of plain text fails JSONObject and is reported as Invalid JSON
                // response.
                try {
                    val responseJson = JSONObject(responseText)
                    ZSMLogger.log(
                        "[HTTP] Response parsed successfully as JSON",
                        level = LogLevel.DEBUG
                    )
                    mainHandler.post {
                        completion(responseJson, null)
                    }
                } catch (jsonError: Exception) {
                    ZSMLogger.log(
                        "[HTTP] Failed to parse response as JSON: ${jsonError.message}",
                        level = LogLevel.ERROR
                    )
                    mainHandler.post {
                        completion(null, ZSMError("Invalid JSON response: ${jsonError.message}"))
                    }
                }

            } catch (e: Exception) {
                // Any exception thrown before a completion is posted ends up here, from URL
                // building through reading the body, and is reported as a network error.
                ZSMLogger.log(
                    "[HTTP] Network Exception: ${e.javaClass.simpleName} - ${e.message}",
                    level = LogLevel.ERROR
                )
                ZSMLogger.log(
                    "[HTTP] Exception Stack Trace: ${e.stackTrace.joinToString("\n")}",
                    level = LogLevel.ERROR
                )
                mainHandler.post {
                    // e.message can be null, and then the error text ends in the word null.
                    completion(null, ZSMError("MPC round network error: ${e.message}"))
                }
            }
        }
    }
}
