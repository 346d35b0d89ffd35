package com.jaldetra.zsm

import android.app.Application
import android.os.Looper
import com.jaldetra.zsm.core.SecureStorageFactory
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.android.AndroidHttpStack
import stubs.android.AndroidKeyStoreStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What every test starts from: the device's keystore and HTTP stand-ins, automatic storage choice. */
fun deviceSetUp(): Application {
    AndroidKeyStoreStub.install()
    AndroidHttpStack.install()
    SecureStorageFactory.forceEncryptedStorage = null
    return RuntimeEnvironment.getApplication()
}

/** A config as an app would give it, pointing at [host] for both servers. */
fun configJson(host: String = "http://127.0.0.1:9", consumerId: String = ""): JSONObject =
    JSONObject()
        .put("application_id", "7c1e9a52-3f0b-4d6e-9b8a-2d4f6a1c0e11")
        .put("host_url", host)
        .put("authentication_host", host)
        .put("consumer_id", consumerId)
        .put("log_level", "info")

/**
 * Runs [start], handing it a completion, and pumps the paused main looper until the completion
 * has been called; returns what it was called with.
 */
fun <T> await(timeoutSeconds: Long = 60, start: (complete: (T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var result: T? = null
    start { value -> result = value; latch.countDown() }
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
    while (!latch.await(10, TimeUnit.MILLISECONDS)) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.nanoTime() < deadline) { "No completion within $timeoutSeconds s" }
    }
    @Suppress("UNCHECKED_CAST")
    return result as T
}
