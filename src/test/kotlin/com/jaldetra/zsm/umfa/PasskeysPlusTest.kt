package com.jaldetra.zsm.umfa

import android.app.Application
import com.jaldetra.zsm.await
import com.jaldetra.zsm.configJson
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.deviceSetUp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.android.PasskeyAuthenticatorStub
import stubs.server.StandInServer

/** PasskeysPlus jobs through UMFAClient, the passkey authenticator stand-in and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PasskeysPlusTest {
    private lateinit var app: Application
    private lateinit var server: StandInServer
    private lateinit var client: UMFAClient

    /**
     * Holds the three arguments of one client callback. Any of them may be null, so the tests
     * dereference result or metadata with !! only after asserting that error is null.
     */
    private data class Answer(val result: JSONObject?, val metadata: Map<String, String>?, val error: ZSMError?)

    @Before
    fun setUp() {
        app = deviceSetUp()
        PasskeyAuthenticatorStub.install(app)
        server = StandInServer.start()
        client = UMFAClient(app, ZSMConfig(configJson(server.url).put("defer_registration_finish", false)))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * start receives a callback that turns the three arguments into an Answer and hands it to
     * await's done. call returns whatever await yields, which is that Answer.
     */
    private fun call(start: ((JSONObject?, Map<String, String>?, ZSMError?) -> Unit) -> Unit): Answer =
        await { done -> start { r, m, e -> done(Answer(r, m, e)) } }

    /**
     * Enrolls with userVerification "required". The tests below expect this to leave the user with
     * state BOTH, a passkey plus an MPC credential.
     */
    private fun enrollBoth(userId: String): Answer = call { client.enroll(userId, "required", it) }

    @Test
    fun enrollRequiredCreatesPasskeyAndMpcCredential() {
        val enrolled = enrollBoth("alice")

        assertNull(enrolled.error)
        assertEquals(CredentialManager.CredentialState.BOTH, client.getCredentialState("alice"))
        // The rawId of the enroll result must be the credential id that the synchronous local
        // report stores as zsmCredentialID.
        assertEquals(enrolled.result!!.getString("rawId"), client.checkAllEnrollments("alice").getString("zsmCredentialID"))
    }

    /** "required" and "preferred" take different branches of authenticate to the same passkey-then-MPC sign-in. */
    @Test
    fun authenticateRequiredSignsWithPasskeyThenMpc() = signsInWithPasskeyThenMpc("required")

    @Test
    fun authenticatePreferredSignsWithPasskeyThenMpc() = signsInWithPasskeyThenMpc("preferred")

    private fun signsInWithPasskeyThenMpc(userVerification: String) {
        // The identity_id from enrollment metadata is the identity the server must later recover
        // from the sign-in assertion.
        val identityId = enrollBoth("alice").metadata!!.getValue("identity_id")

        val signedIn = call { client.authenticate("alice", userVerification, it) }

        assertNull(signedIn.error)
        // Passkey-then-MPC sign-in labels its metadata with credential_type "passkeysplus".
        assertEquals("passkeysplus", signedIn.metadata!!["credential_type"])
        assertEquals(identityId, server.relyingParty.verifyAssertion(signedIn.result!!))
    }

    @Test
    fun passkeySignInAfterAnotherUsersSignInUsesItsOwnIdentity() {
        // bob enrolls through the overload without userVerification and signs in before alice.
        // Alice's later passkey sign-in must still verify to her own identity, not bob's.
        assertNull(call { client.enroll("bob", it) }.error)
        val identityId = enrollBoth("alice").metadata!!.getValue("identity_id")
        assertNull(call { client.authenticate("bob", it) }.error)

        val signedIn = call { client.authenticate("alice", "required", it) }

        assertNull(signedIn.error)
        assertEquals(identityId, server.relyingParty.verifyAssertion(signedIn.result!!))
    }

    @Test
    fun passkeyAddedToMpcOnlyUser() {
        // alice starts MPC-only. addPasskeyToExistingIdentity must raise her state to BOTH, and
        // its signed result must verify to the identity_id it reports.
        assertNull(call { client.enroll("alice", it) }.error)

        val added = call { client.addPasskeyToExistingIdentity("alice", "required", it) }

        assertNull(added.error)
        assertEquals(CredentialManager.CredentialState.BOTH, client.getCredentialState("alice"))
        assertEquals(added.metadata!!.getValue("identity_id"), server.relyingParty.verifyAssertion(added.result!!))
    }

    @Test
    fun mpcAddedToPasskeyOnlyUser() {
        // The user registered a passkey through the relying party from another device; it syncs here.
        val otherDevice = RelyingParty(server.url, "key", configJson().getString("application_id"), null, app)
        // Registration start returns a creation request under ccr.publicKey. The provider turns it
        // into a passkey, and registration finish must accept that passkey with a null error.
        val start = await<JSONObject?> { done -> otherDevice.pkpRegistrationStart("alice") { r, _ -> done(r) } }!!
        val passkey = await<JSONObject?> { done ->
            PasskeyProvider(app).createPasskeyWithChallenge(start.getJSONObject("ccr").getJSONObject("publicKey")) { c, _ -> done(c) }
        }!!
        assertNull(await<ZSMError?> { done -> otherDevice.pkpRegistrationFinish("alice", passkey) { _, e -> done(e) } })

        val added = call { client.addMpcToPasskeyUser("alice", it) }

        assertNull(added.error)
        // Only the server's view is checked here; serverState reads it through
        // getServerCredentialState.
        assertEquals(CredentialManager.CredentialState.BOTH, serverState("alice"))
    }

    @Test
    fun enrollmentReportAndServerStateShowBothCredentials() {
        val enrolled = enrollBoth("alice")

        // Passing true makes checkAllEnrollments query the server too, adding the hasMpcRemote and
        // hasPasskeyRemote fields to the report it passes to its callback.
        val report = call { client.checkAllEnrollments("alice", true, it) }

        assertNull(report.error)
        assertEquals("BOTH", report.result!!.getString("state"))
        assertTrue(report.result!!.getBoolean("hasMpcRemote") && report.result!!.getBoolean("hasPasskeyRemote"))
        assertEquals(enrolled.metadata!!.getValue("identity_id"), report.result!!.getString("identity_id"))
        assertEquals(CredentialManager.CredentialState.BOTH, serverState("alice"))
    }

    @Test
    fun userCancellingThePasskeySheetFailsTheEnrollment() {
        // Makes the stub cancel the passkey sheet. The enrollment must then fail with "User
        // cancelled" and leave local state NONE, with no MPC credential kept from the failed
        // attempt.
        PasskeyAuthenticatorStub.userCancels = true

        val enrolled = enrollBoth("alice")

        assertNull(enrolled.result)
        assertEquals("User cancelled", enrolled.error!!.message)
        assertEquals(CredentialManager.CredentialState.NONE, client.getCredentialState("alice"))
    }

    /**
     * Drops the callback's error, so a failed server query shows up as a null state rather than an
     * exception.
     */
    private fun serverState(userId: String) =
        await<CredentialManager.CredentialState?> { done -> client.getServerCredentialState(userId) { state, _ -> done(state) } }
}
