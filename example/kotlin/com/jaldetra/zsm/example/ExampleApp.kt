package com.jaldetra.zsm.example

import android.os.Looper
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.umfa.UMFAClient
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.android.AndroidHttpStack
import stubs.android.AndroidKeyStoreStub
import stubs.android.PasskeyAuthenticatorStub
import stubs.server.StandInServer

/**
 * An app's part, in short: build a UMFAClient from a config, enroll two users (one MPC-only,
 * one with a required passkey), authenticate each, look at their enrollments, unenroll them.
 *
 * Robolectric is the Android host here, so the example first puts in place what a device and
 * the back end would provide: the server stand-in for the authentication and MPC hosts, the
 * Android keystore, Android's HTTP stack and the platform passkey authenticator (all in stubs/).
 * Run it with: mvn -B -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandInServer.start()
        AndroidKeyStoreStub.install()
        AndroidHttpStack.install()
        PasskeyAuthenticatorStub.install(app)

        // The app's config: both hosts on the stand-in; the SDK finishes registrations and
        // sign-ins with the relying party itself instead of leaving that to the app's server.
        val config = ZSMConfig(
            JSONObject()
                .put("application_id", "7c1e9a52-3f0b-4d6e-9b8a-2d4f6a1c0e11")
                .put("host_url", server.url)
                .put("authentication_host", server.url)
                .put("defer_registration_finish", false)
                .put("defer_authentication_finish", false)
                .put("log_level", "error")
        )
        val client = UMFAClient(app, config)
        println("${UMFAClient.versionString} against ${server.url}")

        step("enroll alice (MPC only)") { done -> client.enroll("alice") { r, _, e -> done(r, e) } }
        step("enroll bob (passkey required)") { done -> client.enroll("bob", "required") { r, _, e -> done(r, e) } }
        step("authenticate alice") { done -> client.authenticate("alice") { r, _, e -> done(r, e) } }
        step("authenticate bob") { done -> client.authenticate("bob", "required") { r, _, e -> done(r, e) } }
        for (user in listOf("alice", "bob")) {
            step("checkAllEnrollments $user") { done -> client.checkAllEnrollments(user, true) { r, _, e -> done(r, e) } }
        }
        println("listRegisteredUsers -> ${client.listRegisteredUsers()}")
        for (user in listOf("alice", "bob")) {
            step("unenroll $user") { done -> client.unenroll(user) { ok, _, e -> done(ok, e) } }
        }
        server.stop()
    }

    /** Starts one SDK call and runs the main looper, where its callback arrives, until it answers. */
    private fun step(name: String, call: (done: (Any?, Throwable?) -> Unit) -> Unit) {
        var answered = false
        call { result, error ->
            println("$name -> " + (error?.let { "error: ${it.message}" } ?: result.toString()))
            answered = true
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        if (!answered) println("$name -> no answer within 60 s")
    }
}
