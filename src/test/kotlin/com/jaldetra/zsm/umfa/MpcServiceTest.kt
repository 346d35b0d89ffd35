package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.await
import com.jaldetra.zsm.configJson
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.deviceSetUp
import com.jaldetra.zsm.fido2.DefaultMPCNetworkClient
import com.jaldetra.zsm.fido2.FIDO2Client
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MpcServiceTest {
    private val app by lazy { deviceSetUp() }
    private lateinit var server: StandInServer
    private lateinit var config: ZSMConfig
    private lateinit var fido2: FIDO2Client
    private lateinit var mpc: MpcService

    @Before
    fun setUp() {
        server = StandInServer.start()
        config = ZSMConfig(configJson(server.url).put("defer_registration_finish", false))
        fido2 = FIDO2Client(app, config, DefaultMPCNetworkClient(server.url))
        val relyingParty = RelyingParty(server.url, "api-key", config.applicationId, null, app)
        mpc = MpcService(app, relyingParty, CredentialManager(app), config) { fido2 }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun mpcCredentialSignsAnAssertionThatVerifiesWithTheStoredKey() {
        val (created, createError) = await<Pair<MpcService.MpcResult?, ZSMError?>> { done ->
            mpc.createMpcCredential("alice") { result, error -> done(result to error) }
        }
        assertNull(createError)
        val identityId = config.consumerId

        val (assertion, authError) = await<Pair<JSONObject?, ZSMError?>> { done ->
            mpc.authenticateWithMpc("alice", false) { credential, error -> done(credential to error) }
        }

        assertNull(authError)
        assertEquals(created!!.credentialId, assertion!!.getString("rawId"))
        assertEquals(identityId, server.relyingParty.verifyAssertion(assertion))
        assertEquals(listOf(UUID.fromString(identityId)), fido2.listRegisteredConsumerIds())
    }

    @Test
    fun userTheServerDoesNotKnowFailsAsUnauthorized() {
        // Enrolled on this device earlier, unknown to the relying party now.
        EnrollmentMapper.storeEnrollment(app, UserEnrollmentInfo(userId = "bob", identityId = UUID.randomUUID().toString()))

        val error = await<ZSMError?> { done -> mpc.createMpcCredential("bob") { _, e -> done(e) } }

        assertEquals(ZSMErrorCode.UNAUTHORIZED_USER, error?.code)
    }

    @Test
    fun relyingPartyAnswerWithoutBodyOrHostWithoutSchemeReachesTheCallback() {
        // A server that answers each request with the next status and no body.
        val statuses = ArrayDeque(listOf(401, 200))
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(statuses.removeFirst(), -1); it.close() }
            start()
        }
        val start = { host: String ->
            val relyingParty = RelyingParty(host, "api-key", config.applicationId, null, app)
            await<ZSMError?>(10) { done -> relyingParty.authenticationStart("alice", "credential") { _, e -> done(e) } }
        }
        val url = "http://127.0.0.1:${bare.address.port}"

        assertEquals(ZSMErrorCode.UNAUTHORIZED_USER, start(url)?.code)
        assertEquals(ZSMErrorCode.NETWORK_FAILURE, start(url)?.code)
        assertEquals(ZSMErrorCode.NETWORK_FAILURE, start(url.removePrefix("http://"))?.code)
        bare.stop(0)
    }
}
