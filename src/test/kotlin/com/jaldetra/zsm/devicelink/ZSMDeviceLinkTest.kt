package com.jaldetra.zsm.devicelink

import android.os.Looper
import com.jaldetra.zsm.deviceSetUp
import com.jaldetra.zsm.utils.EnclaveDeviceIdentity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.DeviceLinkEndpoint

/** ZSMDeviceLink keeps its first initialize for the process, so these run in name order. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ZSMDeviceLinkTest {
    private val app = deviceSetUp()

    companion object {
        /** The app's UMFA gate; each test says how it answers. */
        var authenticate: (String, (AuthenticationResult) -> Unit) -> Unit = { _, done -> done(AuthenticationResult.Failure()) }
        /** The authenticator that the first initialize points at, for the whole class; no relying party here, so the UMFA credential is taken as is. */
        val endpoint = DeviceLinkEndpoint { it }
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/v1/device-link/sessions/", endpoint)
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        ZSMDeviceLink.shutdown()
    }

    private fun pumpUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun a_availableOnlyAfterInitialize() {
        assertFalse(ZSMDeviceLink.isAvailable())
        ZSMDeviceLink.initialize(app, DeviceLinkConfig(url, "7c1e9a52-3f0b-4d6e-9b8a-2d4f6a1c0e11", object : AuthenticationProvider {
            override fun authenticate(customerDefinedId: String, onResult: (AuthenticationResult) -> Unit) =
                Companion.authenticate(customerDefinedId, onResult)
        }))
        assertTrue(ZSMDeviceLink.isAvailable())
    }

    @Test
    fun b_linkCompletesWithInstallationId() {
        authenticate = { _, done -> done(AuthenticationResult.Success("""{"id":"cred","type":"public-key"}""")) }
        val newApp = NewApp()
        val session = endpoint.openSession(newApp.publicKey)

        ZSMDeviceLink.handleDeviceLinkData(session.id, session.challenge, newApp.publicKey, "alice")
        pumpUntil { ZSMDeviceLink.server != null }

        val answer = newApp.link(session.challengeResponse!!, session.certificate!!, "alice")
        assertEquals(EnclaveDeviceIdentity.getDeviceId(app).toString(), answer.getString("installationId"))
    }

    @Test
    fun c_failedAuthenticationStartsNoServer() {
        var asked = false
        authenticate = { _, done -> asked = true; done(AuthenticationResult.Failure("cancelled")) }
        val newApp = NewApp()
        val session = endpoint.openSession(newApp.publicKey)

        ZSMDeviceLink.handleDeviceLinkData(session.id, session.challenge, newApp.publicKey, "alice")
        pumpUntil { asked }
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(session.challengeResponse)
        assertNull(ZSMDeviceLink.server)
    }
}
