/*
 * Tests how the splash screen loads its playlist, retries a failed load and reports the outcome.
 * Every AsyncTask load is queued on a paused executor, so the test decides when each load runs.
 * Retry delays are passed by advancing the paused main looper, and the three-minute window is
 * passed by moving a private start time back through reflection. One test drives the playlist
 * client's RetryInterceptor directly against an error reply.
 */
package com.symelia.ott.splash

import android.os.Looper
import android.view.View
import com.symelia.ott.R
import com.symelia.ott.TestServer
import com.symelia.ott.confirmDialog
import com.symelia.ott.network.Network
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadTest {
    // The splash screen's loads wait here until the test runs them, so each attempt is seen.
    private val loads = PausedExecutorService()

    @Before
    fun holdLoads() {
        TestServer.server
        // From here on, AsyncTask work waits in loads until runAll, so a load cannot finish before
        // the test has looked at the loader it belongs to.
        ShadowPausedAsyncTask.overrideExecutor(loads)
    }

    @Test
    fun failedLoadIsRetriedThenTheInformationScreenLoadsAgain() {
        lateinit var splash: SplashActivity
        // Each attempt of this splash screen is a new loader; screens of earlier tests may load too.
        val attempts = ArrayList<Any?>()
        // The loads inside this block are expected to fail: the connection message is asserted
        // only after it.
        TestServer.restart {
            splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The first attempt runs at once; each later attempt is started by a retry that
            // runLoadsAfter(3) lets fall due.
            runLoads(); attempts += loader(splash)
            runLoadsAfter(3); attempts += loader(splash)
            // The window is 3 minutes of wall-clock time, which Robolectric does not move: its
            // start is set back instead.
            ReflectionHelpers.setField(splash, "loadingStartTime", System.currentTimeMillis() - 180_001)
            runLoadsAfter(3); attempts += loader(splash)
        }
        // Three different loader objects show that each retry built a fresh loader instead of
        // reusing the failed one.
        assertEquals(3, attempts.distinct().size)
        assertEquals(splash.getString(R.string.msg_check_internet_connection), confirmDialog("the connection message"))
        assertTrue(splash.supportFragmentManager.findFragmentById(R.id.mainframe) is InformationFragment)
        // Once the window has passed, waiting again starts no retry, so the loader stays the same
        // instance.
        runLoadsAfter(3)
        assertSame(attempts.last(), loader(splash))
        // The repeat button on the information screen starts a new attempt outside the retry
        // window.
        splash.findViewById<View>(R.id.repeat).performClick()
        runLoads()
        assertNotSame(attempts.last(), loader(splash))
        assertEquals("This device is not registered. Please log in with your account number and password.",
                confirmDialog("the server's answer"))
    }

    @Test
    fun backWhileConnectingShowsTheInformationScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.onBackPressed()
        runLoads()
        assertTrue(splash.supportFragmentManager.findFragmentById(R.id.mainframe) is InformationFragment)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aPageInsteadOfTheChannelListIsShownAsAnError() {
        lateinit var splash: SplashActivity
        TestServer.restart {
            // A network's sign-in page answers every request.
            val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), TestServer.server.port()), 0)
            // A length of 0 makes HttpServer send a chunked body, so the page needs no declared
            // size.
            page.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>Sign in</html>".toByteArray()) } }
            page.start()
            splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            runLoads()
            // stop(0) closes at once, freeing the port before restart's block ends.
            page.stop(0)
        }
        assertEquals(splash.getString(R.string.msg_stub_error), confirmDialog("the error message"))
    }

    @Test
    fun errorRepliesAreRetriedThenReportedAsAFailedConnection() {
        // The playlist client's retries, met with an error reply that has a body.
        val client = Network.okHttpClientBuilder.addInterceptor(RetryInterceptor).build()
        val missing = Request.Builder().url(System.getProperty("ott.server") + "/missing").build()
        // execute throws only after the interceptor has used up its retries on the error reply.
        val failure = assertThrows(IOException::class.java) { client.newCall(missing).execute() }
        assertEquals("Превышено количество попыток соединения. Причина неопределена", failure.message)
    }

    private fun loader(splash: SplashActivity): Any? = ReflectionHelpers.getField(splash, "playlistLoader")

    /**
     * runAll returns how many queued loads ran. idle then drains the main looper so that their
     * results are posted and handled before the next assertion.
     */
    private fun runLoads(): Int = loads.runAll().also { idle() }

    private fun runLoadsAfter(seconds: Long): Int {
        // idleFor moves the paused looper's clock forward and runs messages that fall due within
        // those seconds, such as a delayed retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return runLoads()
    }
}
