package com.symelia.ott

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * One stub backend for the whole test run. The app reads the server address once, from the
 * ott.server property, so it is set before any test touches Config.
 */
object TestServer {
    val server: StubServer = StubServer.start(0).also {
        System.setProperty("ott.server", "http://127.0.0.1:${it.port()}")
    }

    /** Stops the server and starts it again on the same port, as a server coming back. */
    fun restart(whileDown: () -> Unit) {
        val port = server.port()
        server.stop()
        whileDown()
        restarted = StubServer.start(port)
    }

    var restarted: StubServer? = null
}

/** Runs the main looper until the condition holds; background loaders post their results there. */
fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
