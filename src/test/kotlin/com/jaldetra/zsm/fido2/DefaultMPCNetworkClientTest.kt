package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.await
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.deviceSetUp
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DefaultMPCNetworkClientTest {
    @Test
    fun answerOtherThan200IsReportedAsErrorAndTheApiKeyStaysOutOfTheDebugLog() {
        deviceSetUp()
        val server = StandInServer.start()
        val client = DefaultMPCNetworkClient(server.url, "secret-api-key")
        val request = JSONObject().put("operation", "sign").put("credential_id", "never-created")
        val logged = mutableListOf<String>()
        ZSMLogger.setLogLevel(LogLevel.DEBUG)
        ZSMLogger.setLogFunction { _, line -> synchronized(logged) { logged += line.toString() } }

        val (answer, error) = await<Pair<JSONObject?, ZSMError?>> { done -> client.performMPCRound(request) { a, e -> done(a to e) } }
        server.stop()
        ZSMLogger.setLogFunction { _, _ -> }

        assertNull(answer)
        assertTrue(error!!.message, error.message!!.startsWith("MPC round failed: HTTP 404"))
        assertTrue(logged.any { "Content-Type" in it })
        assertFalse(logged.any { "secret-api-key" in it })
    }
}
