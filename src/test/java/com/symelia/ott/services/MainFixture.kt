package com.symelia.ott.services

import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.symelia.ott.Config
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.main.MainActivity
import com.symelia.ott.utils.Helper
import com.symelia.ott.video.VideoPresenter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * loginAndStartMain without what an earlier test of the run left: its token (the splash screen
 * meets the 401 again) and its user. The loaders' AsyncTasks run at once, so each reply waits on
 * the main looper and the login message is the dialog on screen when the fixture looks.
 */
fun startMainAfresh(account: String = "1001", password: String = "Secret123"): MainActivity {
    Helper.resetFullToken()
    Config.Values.user = null
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    return loginAndStartMain(account, password)
}

/** The app goes to the background: MainActivity stops, as when the home key is pressed. */
fun leave(main: MainActivity) = InstrumentationRegistry.getInstrumentation().callActivityOnStop(main)

/** Ends a test's main screen, so that its screens leave the bus and its player stops. */
fun close(main: MainActivity) {
    leave(main)
    VideoPresenter.player.stop()
    shadowOf(Looper.getMainLooper()).idle()
}
