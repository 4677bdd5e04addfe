/*
 * Runs the first login end to end against the stub server. The splash screen logs in, loads the
 * playlist and icons and caches them, then starts MainActivity, which picks a channel to play.
 */
package com.symelia.ott

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.symelia.ott.main.MainActivity
import com.symelia.ott.settings.Settings
import com.symelia.ott.confirmDialog
import com.symelia.ott.splash.logIn
import com.symelia.ott.splash.splashAtLogin
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.video.VideoPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loginLoadsPlaylistAndOpensMainScreen() {
        val splash = splashAtLogin()
        splash.logIn("1001", "Secret123")
        assertEquals("This device is now registered to account 1001.", confirmDialog("the login message"))
        // The mini token is also written to general_prefs under mini_token, so it outlives the
        // process.
        assertEquals(Settings.miniToken, splash.getSharedPreferences("general_prefs", 0).getString("mini_token", null))
        var intent: Intent? = null
        // Each poll takes the next started intent, so intents for other activities are skipped
        // until MainActivity's appears.
        waitUntil("MainActivity to be started") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == MainActivity::class.java.name
        }
        // The bar went through playlist, channel icons and interface icons to the end.
        val bar = splash.findViewById<ProgressBar>(R.id.loadingProgress)
        assertEquals(100 to 100, bar.max to bar.progress)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.textWaitForConnection).visibility)
        // The stub playlist gives four channels and two cameras; with the default icon, that makes
        // the seven keys checked below.
        assertEquals(4, ResourceKeeper.generalPlaylist[0].size)
        assertEquals(2, ResourceKeeper.camerasPlaylist[0].size)
        assertTrue((ResourceKeeper.generalPlaylist[0] + ResourceKeeper.camerasPlaylist[0]).all { it.icon != null })
        // The default icon is cached under Int.MAX_VALUE, for channels without their own.
        assertEquals(setOf(Int.MAX_VALUE, 101, 102, 103, 104, 201, 202), DatabaseProvider.channelIconsDatabase.load().keys)
        assertTrue(ResourceKeeper.guiIcons.keys.containsAll(listOf("exit", "auto", "2192000", "default")))
        assertEquals(ResourceKeeper.guiIcons.keys, DatabaseProvider.iconsDatabase.load().keys)

        // Built from the splash screen's intent. Its onCreate finds the playlist loaded, so it
        // stays open and starts VideoFragment.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertNotNull(VideoPresenter.State.currentChannel)
        // Stops the activity, so its screens leave the bus before the next test.
        close(main)
    }
}
