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
        (restarted ?: server).stop()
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

/** Presses the positive button of the alert on screen, after waiting for it, and returns its text. */
fun confirmDialog(what: String): String {
    var dialog: androidx.appcompat.app.AlertDialog? = null
    waitUntil(what) {
        // A progress dialog may be the latest one; only an alert is answered.
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? androidx.appcompat.app.AlertDialog
        dialog != null
    }
    val message = dialog!!.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        .ifEmpty { dialog!!.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() }
    dialog!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return message
}

/**
 * The app's own start: the splash screen meets the 401 for the default token, logs in through
 * the authorization screen, loads the playlist and opens MainActivity, which is started from the
 * intent the splash screen sent. What an earlier test of the run left is cleared first, as a new
 * process would have it: screens still on the one bus, the cached token and the user.
 */
fun loginAndStartMain(account: String = "1001", password: String = "Secret123"): com.symelia.ott.main.MainActivity {
    TestServer.server
    ScreenState.run { isMenuScreenVisible = false; isControlsVisible = false; isSettingsScreenVisible = false; isPersonalAccountVisible = false }
    emptyBus()
    // Android creates the providers the manifest declares; Robolectric leaves Picasso's to the test.
    org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    com.symelia.ott.utils.Helper.resetFullToken()
    Config.Values.user = null
    // The loaders' AsyncTasks run at once, so each reply waits on the main looper.
    org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor { it.run() }
    val splash = org.robolectric.Robolectric.buildActivity(com.symelia.ott.splash.SplashActivity::class.java).setup().get()
    confirmDialog("the 401 message")
    splash.findViewById<android.widget.EditText>(R.id.etPersonalAccount).setText(account)
    splash.findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
    splash.findViewById<android.view.View>(R.id.btnCommit).performClick()
    confirmDialog("the login message")
    val started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    var intent: android.content.Intent? = null
    waitUntil("MainActivity to be started") {
        intent = started.nextStartedActivity
        intent?.component?.className == com.symelia.ott.main.MainActivity::class.java.name
    }
    return org.robolectric.Robolectric.buildActivity(com.symelia.ott.main.MainActivity::class.java, intent).setup().get()
}

/** A new process has a new bus: the screens that earlier tests left started get off it. */
fun emptyBus() {
    val state = ScreenState // its first read registers it, so that happens before the bus is emptied
    val otto = Bus::class.java.getDeclaredField("bus").apply { isAccessible = true }.get(null)
    for (name in listOf("handlersByType", "producersByType")) {
        (otto.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(otto) as MutableMap<*, *>).clear()
    }
    Bus.register(state)
}

/** The app goes to the background: MainActivity stops, as when the home key is pressed. */
fun leave(main: com.symelia.ott.main.MainActivity) = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(main)

/** Ends a test's main screen, so that its screens leave the bus and its player stops. */
fun close(main: com.symelia.ott.main.MainActivity) {
    leave(main)
    com.symelia.ott.video.VideoPresenter.player.stop()
    shadowOf(Looper.getMainLooper()).idle()
}
