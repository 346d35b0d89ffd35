/*
 * Stand-in for Android's HTTP stack behind java.net.HttpURLConnection. On a device,
 * URL("http://...").openConnection() gives a connection that accepts any request method,
 * PATCH included; the JVM's own HttpURLConnection, which Robolectric leaves in place, refuses
 * PATCH. install() registers a URL stream handler for http:// whose connections accept any
 * method and carry the request as given (method, headers, body) through the JDK's HTTP client.
 * Installed by the tests and the example before the SDK runs; the SDK's requests are unchanged.
 */
package stubs.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object AndroidHttpStack {
    /** Headers that the JDK's client sets itself and refuses from the caller. */
    private val RESTRICTED = setOf("connection", "content-length", "host", "expect", "upgrade")

    /** Routes http:// URLs through the stand-in; a JVM takes one factory, so later calls keep it. */
    @JvmStatic
    fun install() {
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol == "http") object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection = Connection(url)
                } else null
            }
        } catch (alreadyInstalled: Error) {
            // Installed earlier in this JVM.
        }
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        private var response: HttpResponse<ByteArray>? = null

        /** Any method is taken as given, as Android's stack does. */
        override fun setRequestMethod(method: String) {
            if (connected) throw IllegalStateException("Already connected")
            this.method = method
        }

        override fun getOutputStream(): OutputStream {
            if (!doOutput) throw IOException("doOutput is false")
            if (response != null) throw IllegalStateException("Already connected")
            return body
        }

        override fun connect() {
            connected = true
        }

        private fun exchange(): HttpResponse<ByteArray> {
            response?.let { return it }
            val client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .apply { if (connectTimeout > 0) connectTimeout(Duration.ofMillis(connectTimeout.toLong())) }
                .build()
            val request = HttpRequest.newBuilder(url.toURI())
                .method(method, if (doOutput) HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) else HttpRequest.BodyPublishers.noBody())
                .apply {
                    if (readTimeout > 0) timeout(Duration.ofMillis(readTimeout.toLong()))
                    requestProperties.forEach { (name, values) ->
                        if (name != null && name.lowercase() !in RESTRICTED) values.forEach { header(name, it) }
                    }
                }
                .build()
            connected = true
            return client.send(request, HttpResponse.BodyHandlers.ofByteArray()).also { response = it }
        }

        override fun getResponseCode(): Int = exchange().statusCode()

        override fun getResponseMessage(): String? = null

        override fun getHeaderFields(): Map<String?, List<String>> = exchange().headers().map()

        override fun getHeaderField(name: String?): String? =
            name?.let { exchange().headers().firstValue(it).orElse(null) }

        override fun getInputStream(): InputStream {
            val answer = exchange()
            if (answer.statusCode() >= 400) throw FileNotFoundException(url.toString())
            return ByteArrayInputStream(answer.body())
        }

        override fun getErrorStream(): InputStream? =
            response?.takeIf { it.statusCode() >= 400 && it.body().isNotEmpty() }?.let { ByteArrayInputStream(it.body()) }

        override fun disconnect() = Unit

        override fun usingProxy(): Boolean = false
    }
}
