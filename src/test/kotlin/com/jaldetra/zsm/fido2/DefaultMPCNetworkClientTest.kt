package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.await
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.deviceSetUp
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DefaultMPCNetworkClientTest {
    @Test
    fun answerOtherThan200IsReportedAsError() {
        deviceSetUp()
        val server = StandInServer.start()
        val client = DefaultMPCNetworkClient(server.url, "api-key")
        val request = JSONObject().put("operation", "sign").put("credential_id", "never-created")

        val (answer, error) = await<Pair<JSONObject?, ZSMError?>> { done -> client.performMPCRound(request) { a, e -> done(a to e) } }
        server.stop()

        assertNull(answer)
        assertTrue(error!!.message, error.message!!.startsWith("MPC round failed: HTTP 404"))
    }
}
