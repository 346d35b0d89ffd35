package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.jaldetra.zsm.await
import com.jaldetra.zsm.configJson
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.deviceSetUp
import com.jaldetra.zsm.umfa.CredentialManager.CredentialState
import com.jaldetra.zsm.utils.IdentityMapper
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.android.PasskeyAuthenticatorStub
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class UMFAClientTest {
    private lateinit var server: StandInServer
    private lateinit var app: Context
    private lateinit var client: UMFAClient

    /**
     * Deferred registration finishing is always off. requires_biometrics defaults to false, so
     * only the test that asks for it gets a client that shows a biometric prompt.
     */
    private fun config(requiresBiometrics: Boolean = false) = ZSMConfig(
        configJson(server.url).put("defer_registration_finish", false).put("requires_biometrics", requiresBiometrics)
    )

    /**
     * Uses the enroll overload without userVerification. In this class that gives MPC_ONLY, as
     * enrollMpcOnlyIsSeenByLocalChecks asserts.
     */
    private fun enroll(user: String) =
        await<Triple<JSONObject?, Map<String, String>?, ZSMError?>> { done -> client.enroll(user) { r, m, e -> done(Triple(r, m, e)) } }

    @Before
    fun setUp() {
        app = deviceSetUp()
        server = StandInServer.start()
        client = UMFAClient(app, config())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun clientFromConfigAnswersNativeAndAppliesConfig() {
        assertTrue(UMFAClient.versionString.startsWith("UMFAClient "))
        assertEquals("pong", client.invokeNativePing())
        // Metadata set on the client is read back through client.relyingParty, so the client
        // passes it on to its relying party.
        client.metadata = JSONObject().put("device", "test")
        assertEquals("test", client.relyingParty.metadata!!.getString("device"))

        // configure swaps the configuration on the existing client, and client.config then reports
        // the new consumerId.
        client.configure(ZSMConfig(configJson(server.url, consumerId = "0f8fad5b-d9cb-469f-a165-70867728950e")))
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", client.config.consumerId)
    }

    @Test
    fun enrollMpcOnlyIsSeenByLocalChecks() {
        val (credential, _, error) = enroll("alice")
        assertNull(error)

        // The asynchronous lookup must return the same rawId that enroll produced. The synchronous
        // checks below must agree on MPC_ONLY.
        val found = await<JSONObject?> { done -> client.checkEnrollment("alice") { r, _, _ -> done(r) } }
        assertEquals(credential!!.getString("rawId"), found!!.getString("rawId"))
        assertTrue(client.isUserEnrolled("alice"))
        assertEquals(CredentialState.MPC_ONLY, client.getCredentialState("alice"))
        assertTrue(client.getStateDescription(CredentialState.MPC_ONLY).isNotEmpty())
        assertTrue(await { done -> client.verifyEnrollmentStorageForUser("alice") { ok, _ -> done(ok) } })
    }

    @Test
    fun enrollRejectsBlankUserAndSecondEnrollment() {
        // A user id of only a space is refused as a missing field, not treated as a name.
        assertEquals(ZSMErrorCode.MISSING_REQUIRED_FIELD, enroll(" ").third?.code)
        assertNull(enroll("alice").third)
        // The first enrollment must succeed. Enrolling the same user again is refused with
        // USER_ALREADY_ENROLLED.
        assertEquals(ZSMErrorCode.USER_ALREADY_ENROLLED, enroll("alice").third?.code)
    }

    @Test
    fun authenticateMpcOnlySignsAnAssertionTheServerVerifies() {
        enroll("alice")
        // The identity id is read from EnrollmentMapper after enrollment and must equal what the
        // server verifies from the assertion.
        val identityId = EnrollmentMapper.getIdentityId(app, "alice")

        val (assertion, _, error) = await<Triple<JSONObject?, Map<String, String>?, ZSMError?>> { done ->
            client.authenticate("alice") { r, m, e -> done(Triple(r, m, e)) }
        }

        assertNull(error)
        assertEquals(identityId, server.relyingParty.verifyAssertion(assertion!!))
    }

    @Test
    fun firstOfTwoUsersKeepsItsOwnCredentialAndIdentity() {
        val (credential, _, _) = enroll("alice")
        // The authenticator stub is installed only after alice enrolls, so bob alone enrolls with
        // "preferred" and a passkey authenticator present.
        PasskeyAuthenticatorStub.install(app)
        assertNull(await<ZSMError?> { done -> client.enroll("bob", "preferred") { _, _, e -> done(e) } })

        // After bob's enrollment, alice keeps her original rawId, and her sign-in still verifies
        // to her own mapped identity.
        val found = await<JSONObject?> { done -> client.checkEnrollment("alice") { r, _, _ -> done(r) } }
        assertEquals(credential!!.getString("rawId"), found!!.getString("rawId"))
        val assertion = await<JSONObject?> { done -> client.authenticate("alice") { r, _, _ -> done(r) } }
        assertEquals(EnrollmentMapper.getIdentityId(app, "alice"), server.relyingParty.verifyAssertion(assertion!!))
    }

    @Test
    fun serverCredentialStateFollowsTheRelyingParty() {
        enroll("alice")
        // For a user the server has never seen, the server state is NONE, not null.
        val state = { user: String -> await<CredentialState?> { done -> client.getServerCredentialState(user) { s, _ -> done(s) } } }
        assertEquals(CredentialState.MPC_ONLY, state("alice"))
        assertEquals(CredentialState.NONE, state("nobody"))
    }

    @Test
    fun checkAllEnrollmentsReportsLocalAndRemoteState() {
        enroll("alice")
        // The synchronous overload reads local state only, so it reports mpcEnrollment without a
        // server call.
        assertTrue(client.checkAllEnrollments("alice").getBoolean("mpcEnrollment"))

        // With true, the report adds remote flags. An MPC-only user has hasMpcRemote true and
        // hasPasskeyRemote false.
        val remote = await<JSONObject?> { done -> client.checkAllEnrollments("alice", true) { r, _, _ -> done(r) } }
        assertTrue(remote!!.getBoolean("hasMpcRemote"))
        assertFalse(remote.getBoolean("hasPasskeyRemote"))
    }

    @Test
    fun listRegisteredUsersNamesEnrolledUser() {
        enroll("alice")
        assertEquals(listOf("alice"), client.listRegisteredUsers())

        // A user known only from the identity mappings, with its storage entry beside it.
        val carolId = UUID.randomUUID()
        IdentityMapper.storeIdentityId(app, "carol", carolId.toString())
        IdentityMapper.storeIdentityId(app, "storage_$carolId", "carol")
        // The registry lists carol once whether its id lambda returns no ids or carol's id. The
        // mapping entries alone are enough to list her, and a matching id adds no second entry.
        assertEquals(listOf("carol"), UMFAUserRegistry(app) { emptyList() }.listRegisteredUsers())
        assertEquals(listOf("carol"), UMFAUserRegistry(app) { listOf(carolId) }.listRegisteredUsers())
    }

    @Test
    fun unenrollAndRemoveAllCredentialsLeaveUserNotEnrolled() {
        enroll("alice")
        // The unenroll callback's first argument reports whether the user had been enrolled.
        val (wasEnrolled, error) = await<Pair<Boolean?, ZSMError?>> { done -> client.unenroll("alice") { r, _, e -> done(r to e) } }
        assertNull(error)
        assertEquals(true, wasEnrolled)
        assertFalse(client.isUserEnrolled("alice"))

        enroll("bob")
        // removeAllCredentials takes no callback, and state is NONE right after it returns.
        client.removeAllCredentials("bob")
        assertEquals(CredentialState.NONE, client.getCredentialState("bob"))
    }

    @Test
    fun passkeySupportFollowsConfiguredRpId() {
        // With the test config, passkeys are reported as supported, so no reason string is given.
        val status = client.getPasskeySupportStatus()
        assertTrue(status.supported)
        assertTrue(client.isPasskeySupported())
        assertNull(client.passkeyNotSupportedReason())
    }

    @Test
    fun biometricPromptGatesMpcEnrollmentAndAuthentication() {
        // The gated client is built on a set-up FragmentActivity rather than the application
        // context the other tests use.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val gated = UMFAClient(activity, config(requiresBiometrics = true))
        // Pumps until the SDK shows its prompt, then answers it as the user would.
        val afterPrompt = { answer: () -> Unit, call: ((JSONObject?, Map<String, String>?, ZSMError?) -> Unit) -> Unit ->
            await<Pair<JSONObject?, ZSMError?>> { done ->
                call { r, _, e -> done(r to e) }
                // Loops 3000 times. While no prompt is showing, each pass idles the main looper
                // and sleeps 10 ms, so the wait is about 30 seconds at most. Once a prompt
                // appears, the remaining passes do nothing, and answer() runs whether or not a
                // prompt appeared.
                repeat(3000) { if (ShadowBiometricPrompt.getCurrentPrompt() == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
                answer()
            }
        }
        val succeed = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

        // "discouraged" enrolls MPC only, as "prevented" does.
        val refused = afterPrompt({ ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts") }) { gated.enroll("alice", "discouraged", it) }
        assertTrue(refused.second!!.message!!.contains("Too many attempts"))
        // Retrying the same user succeeds, so the refused attempt left nothing that would count as
        // an existing enrollment.
        assertNull(afterPrompt(succeed) { gated.enroll("alice", "discouraged", it) }.second)
        // Sign-in is gated by the prompt too. Its assertion must verify to the identity mapped at
        // enrollment.
        val (assertion, error) = afterPrompt(succeed) { gated.authenticate("alice", it) }
        assertNull(error)
        assertEquals(EnrollmentMapper.getIdentityId(app, "alice"), server.relyingParty.verifyAssertion(assertion!!))
    }
}
