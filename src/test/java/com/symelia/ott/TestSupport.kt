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

/** Presses the positive button of the dialog on screen, after waiting for it. */
fun confirmDialog(what: String) {
    var dialog: android.app.Dialog? = null
    waitUntil(what) {
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog != null
    }
    (dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The app's own start: the splash screen meets the 401 for the default token, logs in through
 * the authorization screen, loads the playlist and opens MainActivity, which is started from the
 * intent the splash screen sent.
 */
fun loginAndStartMain(account: String = "1001", password: String = "Secret123"): com.symelia.ott.main.MainActivity {
    TestServer.server
    val splash = org.robolectric.Robolectric.buildActivity(com.symelia.ott.splash.SplashActivity::class.java).setup().get()
    confirmDialog("the 401 message")
    val form = splash.findViewById<android.view.View>(R.id.etPersonalAccount)
    if (form != null) {
        splash.findViewById<android.widget.EditText>(R.id.etPersonalAccount).setText(account)
        splash.findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
        splash.findViewById<android.view.View>(R.id.btnCommit).performClick()
        confirmDialog("the login message")
    }
    val started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    var intent: android.content.Intent? = null
    waitUntil("MainActivity to be started") {
        intent = started.nextStartedActivity
        intent?.component?.className == com.symelia.ott.main.MainActivity::class.java.name
    }
    return org.robolectric.Robolectric.buildActivity(com.symelia.ott.main.MainActivity::class.java, intent).setup().get()
}
