package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.await
import com.jaldetra.zsm.deviceSetUp
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.android.PasskeyAuthenticatorStub

@RunWith(RobolectricTestRunner::class)
class PasskeyProviderTest {
    private val app by lazy { deviceSetUp().also { PasskeyAuthenticatorStub.install(it) } }
    private val rpId = "login.example.test"

    @Before
    fun setUp() {
        app
    }

    private fun create(provider: PasskeyProvider) = await<Pair<JSONObject?, Exception?>> { done ->
        provider.createPasskeyWithChallenge(JSONObject()
            .put("challenge", "cmVnaXN0ZXItY2hhbGxlbmdl")
            .put("rp", JSONObject().put("id", rpId).put("name", "Example"))
            .put("user", JSONObject().put("id", "dXNlci0x").put("name", "alice").put("displayName", "Alice"))
            .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
        ) { credential, error -> done(credential to error) }
    }

    @Test
    fun createdPasskeySignsAnAssertionThatItsAttestedKeyVerifies() {
        val provider = PasskeyProvider(app)
        val (created, createError) = create(provider)
        assertNull(createError)

        val (assertion, error) = await<Pair<JSONObject?, Exception?>> { done ->
            provider.authenticatePasskeyWithChallenge(JSONObject()
                .put("challenge", "c2lnbi1pbi1jaGFsbGVuZ2U").put("rpId", rpId).put("userVerification", "required")
            ) { result, e -> done(result to e) }
        }

        assertNull(error)
        val response = assertion!!.getJSONObject("response")
        val authData = b64(response.getString("authenticatorData"))
        val clientData = b64(response.getString("clientDataJSON"))
        assertEquals(created!!.getString("rawId"), assertion.getString("rawId"))
        assertEquals("c2lnbi1pbi1jaGFsbGVuZ2U", JSONObject(String(clientData)).getString("challenge"))
        assertEquals("dXNlci0x", response.getString("userHandle"))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(attestedKey(b64(created.getJSONObject("response").getString("attestationObject"))))
        verifier.update(authData + MessageDigest.getInstance("SHA-256").digest(clientData))
        assertTrue(verifier.verify(b64(response.getString("signature"))))
    }

    @Test
    fun userCancellingTheSheetReachesTheCallerAsAnError() {
        PasskeyAuthenticatorStub.userCancels = true

        val (credential, error) = create(PasskeyProvider(app))

        assertNull(credential)
        assertEquals("User cancelled", error!!.message)
    }

    private fun b64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    /** The P-256 key in the attestation's COSE map {1: 2, 3: -7, -1: 1, -2: x, -3: y}, in canonical order. */
    private fun attestedKey(attestationObject: ByteArray): PublicKey {
        val cose = attestationObject.joinToString("") { "%02x".format(it) }.substringAfter("a5010203262001215820")
        val spki = "3059301306072a8648ce3d020106082a8648ce3d030107034200" + "04" + cose.take(64) + cose.substring(70, 134)
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    }
}
