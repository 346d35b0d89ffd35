/*
 * Stand-in for the SDK's two servers in one small JVM HTTP server on 127.0.0.1 and a free port:
 * the authentication host (the relying-party endpoints under api/webauthn, api/passkey, api/umfa
 * and api/v1 that umfa/RelyingParty.kt calls; RelyingPartyStandIn) and the MPC host
 * (POST api/mpc_round, which fido2/DefaultMPCNetworkClient calls; MpcHostStandIn), and the
 * device-link PATCH that devicelink/ZSMDeviceLink sends (DeviceLinkEndpoint). Tests start it
 * with StandInServer.start() and point both config hosts at its url; `main` runs it by hand.
 * State lives in memory for the life of the server.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject

/** A request the stand-in refuses: answered with [status] and {"error": message}. */
class HttpFailure(val status: Int, message: String) : Exception(message)

/**
 * The running stand-in server. Both parts share one token book: the relying party issues tokens
 * and the MPC host redeems them.
 */
class StandInServer private constructor(private val http: HttpServer) {
    /** Base URL for both `host_url` and `authentication_host`, e.g. http://127.0.0.1:40123. */
    val url = "http://127.0.0.1:${http.address.port}"

    /** The relying party; its rpId is the server's host name, so the SDK's default origin matches. */
    val relyingParty = RelyingPartyStandIn(rpId = "127.0.0.1")

    /** The MPC host; it checks tokens against the relying party's book. */
    val mpcHost = MpcHostStandIn(relyingParty::redeemToken)

    /** The device-link endpoint; the UMFA credential that the trusted app sends must verify here. */
    val deviceLink = DeviceLinkEndpoint(relyingParty::verifyAssertion)

    /** "METHOD path" (path without the leading slash) to handler of the JSON body. */
    private val routes: Map<String, (JSONObject) -> JSONObject> = relyingParty.routes() +
        ("POST api/mpc_round" to mpcHost::round)

    init {
        http.createContext("/") { exchange -> answer(exchange) }
        http.createContext("/api/v1/device-link/sessions/", deviceLink)
        http.start()
    }

    /** Stops serving at once. */
    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val route = routes["${exchange.requestMethod} ${exchange.requestURI.path.trimStart('/')}"]
                ?: throw HttpFailure(404, "No such endpoint: ${exchange.requestMethod} ${exchange.requestURI.path}")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = try {
                JSONObject(text.ifEmpty { "{}" })
            } catch (e: Exception) {
                throw HttpFailure(400, "Body is not a JSON object")
            }
            200 to route(request)
        } catch (e: HttpFailure) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server on 127.0.0.1 and a port the system picks. */
        fun start(): StandInServer = StandInServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    }
}

internal fun ByteArray.b64url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

/** Accepts base64url and standard base64, padded or not, as the SDK's own decoder does. */
internal fun String.b64urlBytes(): ByteArray = try {
    Base64.getUrlDecoder().decode(replace('+', '-').replace('/', '_').trimEnd('='))
} catch (e: IllegalArgumentException) {
    throw HttpFailure(400, "Not base64url: $this")
}

/** A field the request must carry. */
internal fun JSONObject.required(name: String): String =
    optString(name).ifEmpty { throw HttpFailure(400, "Missing field: $name") }

/** Runs the stand-in until the process is stopped and prints its URL. */
fun main() {
    val server = StandInServer.start()
    println("Stand-in server (authentication host and MPC host) at ${server.url}")
    Thread.currentThread().join()
}
