/*
 * Stand-in for the device's platform passkey authenticator: the credential provider that
 * androidx Credential Manager reaches on a phone (the system sheet and the passkey store behind
 * it), which Robolectric lacks. It creates real P-256 passkeys ("none" attestation) and signs real
 * WebAuthn assertions with them; passkeys live in memory, one store per process, emptied by
 * install(). It can be told that the user cancels, as a user may at the system sheet.
 * install(context) hands it to androidx under Robolectric; tests call it before the SDK runs.
 */
package stubs.android

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor

/** The platform authenticator, built by androidx from the service meta-data that [install] registers. */
class PasskeyAuthenticatorStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** One passkey: its id, relying party, user handle (base64url, as the request gave it) and key. */
    private class Passkey(val id: ByteArray, val rpId: String, val userHandle: String, val keyPair: KeyPair) {
        var signCount = 0
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        // This authenticator holds passkeys only; passwords and custom types go to other providers.
        if (request !is CreatePublicKeyCredentialRequest) {
            return executor.execute { callback.onError(CreateCredentialUnsupportedException("Passkeys only")) }
        }
        if (userCancels) {
            return executor.execute { callback.onError(CreateCredentialCancellationException("User cancelled")) }
        }
        val options = JSONObject(request.requestJson)
        val rpId = options.getJSONObject("rp").getString("id")
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val passkey = Passkey(random(32), rpId,
            options.getJSONObject("user").getString("id"), generator.generateKeyPair())
        synchronized(passkeys) { passkeys += passkey }

        val key = passkey.keyPair.public as ECPublicKey
        val cose = ByteArrayOutputStream().apply {
            // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}
            write(byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20))
            write(unsigned32(key.w.affineX))
            write(byteArrayOf(0x22, 0x58, 0x20))
            write(unsigned32(key.w.affineY))
        }.toByteArray()
        val verification = options.optJSONObject("authenticatorSelection")?.optString("userVerification")
        val authData = authenticatorData(passkey, verification, AT) +
            ByteArray(16) + ByteBuffer.allocate(2).putShort(passkey.id.size.toShort()).array() + passkey.id + cose
        val attestation = ByteArrayOutputStream().apply {
            // {"fmt": "none", "attStmt": {}, "authData": bytes}, keys in CTAP canonical order.
            write(0xA3); text("fmt"); text("none"); text("attStmt"); write(0xA0); text("authData")
            write(0x58); write(authData.size); write(authData) // 164 bytes: a one-byte length
        }.toByteArray()
        val clientData = clientData("webauthn.create", options, request.origin, context)
        val json = credentialJson(passkey).put("response", JSONObject()
            .put("clientDataJSON", b64(clientData))
            .put("attestationObject", b64(attestation)))
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json.toString())) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        if (userCancels) {
            return executor.execute { callback.onError(GetCredentialCancellationException("User cancelled")) }
        }
        val options = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
            ?.let { JSONObject(it.requestJson) } ?: JSONObject()
        val passkey = find(options)
            ?: return executor.execute { callback.onError(NoCredentialException("No passkey for this request")) }

        val authData = synchronized(passkey) {
            passkey.signCount++
            authenticatorData(passkey, options.optString("userVerification"), 0)
        }
        val clientData = clientData("webauthn.get", options, request.origin, context)
        val signature = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keyPair.private)
            update(authData + sha256(clientData))
            sign()
        }
        val json = credentialJson(passkey).put("response", JSONObject()
            .put("clientDataJSON", b64(clientData))
            .put("authenticatorData", b64(authData))
            .put("signature", b64(signature))
            .put("userHandle", passkey.userHandle))
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json.toString()))) }
    }

    /** Signing out of the app clears no passkeys, as on a device. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onResult(null) }

    /**
     * The passkey of the request's relying party that the allow list names; an empty list means
     * any passkey of that relying party (discoverable sign-in), and the most recent one stands for
     * the user's pick in the system sheet.
     */
    private fun find(options: JSONObject): Passkey? {
        val allowed = options.optJSONArray("allowCredentials") ?: JSONArray()
        val ids = (0 until allowed.length()).map { Base64.getUrlDecoder().decode(allowed.getJSONObject(it).getString("id")) }
        return synchronized(passkeys) {
            passkeys.lastOrNull { key ->
                key.rpId == options.optString("rpId") && (ids.isEmpty() || ids.any { it.contentEquals(key.id) })
            }
        }
    }

    /** rpIdHash | flags (UP, UV unless discouraged, [extraFlags]) | signCount, big-endian. */
    private fun authenticatorData(passkey: Passkey, userVerification: String?, extraFlags: Int): ByteArray {
        // WebAuthn's default is "preferred", and the device's lock screen verifies the user.
        val uv = if (userVerification != "discouraged") UV else 0
        return sha256(passkey.rpId.toByteArray()) + byteArrayOf((UP or uv or extraFlags).toByte()) +
            ByteBuffer.allocate(4).putInt(passkey.signCount).array()
    }

    /** The client data the platform writes: the request's origin, else the calling app's own. */
    private fun clientData(type: String, options: JSONObject, origin: String?, context: Context): ByteArray =
        JSONObject()
            .put("type", type)
            .put("challenge", options.getString("challenge"))
            .put("origin", origin ?: appOrigin(context))
            .toString().toByteArray()

    private fun credentialJson(passkey: Passkey): JSONObject =
        JSONObject().put("id", b64(passkey.id)).put("rawId", b64(passkey.id)).put("type", "public-key")

    private fun ByteArrayOutputStream.text(value: String) {
        write(0x60 + value.length)
        write(value.toByteArray())
    }

    companion object {
        private const val UP = 0x01
        private const val UV = 0x04
        private const val AT = 0x40

        private val passkeys = mutableListOf<Passkey>()

        /** When true, the user cancels every passkey sheet: creation and sign-in fail as cancelled. */
        @Volatile
        @JvmStatic
        var userCancels = false

        /**
         * Makes androidx Credential Manager reach this authenticator under Robolectric, with an
         * empty passkey store and a user who does not cancel. Call it before anything reads the
         * credential service.
         */
        @JvmStatic
        fun install(context: Context) {
            synchronized(passkeys) { passkeys.clear() }
            userCancels = false
            // Without the framework service androidx looks for a provider named in the app's manifest.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            // The platform derives an app's passkey origin from its signing certificate, and every
            // installed app has one; Robolectric's app has none, so it gets one here (random bytes:
            // only their hash is read).
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(random(64)))) }
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = PasskeyAuthenticatorStub::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyAuthenticatorStub::class.java.name)
                }
            })
        }

        /** "android:apk-key-hash:" + base64url(SHA-256(first signing certificate)), as the platform derives it. */
        private fun appOrigin(context: Context): String {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            return "android:apk-key-hash:" + b64(sha256(info.signingInfo!!.apkContentsSigners.first().toByteArray()))
        }

        private fun random(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

        private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

        private fun b64(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        /** A P-256 coordinate as exactly 32 unsigned big-endian bytes. */
        private fun unsigned32(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray()
            .let { ByteArray(32 - it.size) + it }
    }
}
