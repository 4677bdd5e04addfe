/*
 * Tests what leaving the video does with overlays allowed, depending on the floating player
 * setting. With the setting on, the main screen finishes and starts PlayerNotificationService. The
 * test builds the service from that started intent and drives its floating window, found among the
 * window manager's views: pause, play and fullscreen. Fullscreen stops the service and starts the
 * main screen, which in turn stops a service still running. With the setting off, the main screen
 * stays and no service starts.
 */
package com.symelia.ott.services

import android.app.NotificationManager
import android.app.Service
import android.view.View
import android.view.WindowManager
import com.symelia.ott.R
import com.symelia.ott.close
import com.symelia.ott.leave
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.main.MainActivity
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.VideoPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PlayerNotificationServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Leaves the video with overlays allowed and the floating player set on or off in settings. */
    private fun leaveVideo(floatingPlayer: Boolean): MainActivity {
        val main = loginAndStartMain()
        // Set before leave so the main screen reads it on leaving; overlays are allowed, so only
        // this setting decides.
        Settings.showOverlay = floatingPlayer
        ShadowSettings.setCanDrawOverlays(true)
        leave(main)
        // The main screen finishes only when it hands the player to the floating window.
        assertEquals(floatingPlayer, main.isFinishing)
        return main
    }

    @Test
    fun leavingVideoHandsPlayerToFloatingWindowAndFullscreenReturns() {
        leaveVideo(true)
        val started = shadowOf(app).nextStartedService
        assertEquals(PlayerNotificationService::class.java.name, started.component!!.className)

        // The service is built from the very intent the main screen started.
        val controller = Robolectric.buildService(PlayerNotificationService::class.java, started).create()
        val service = controller.get()
        // Its player lives only in this process, so the system is not asked to recreate it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1))
        val player = PlayerNotificationService.webplayer!!
        assertFalse(player.isPaused)
        // The media notification keeps the service in the foreground and opens the main screen.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Looks the windows up on each call, so after destroy it shows whether the floating window
        // was removed.
        val floating = { windows.views.filter { it.findViewById<View>(R.id.floatingExoPlayer) != null } }
        val window = floating().single()
        window.findViewById<View>(R.id.buttonPausePlay).performClick()
        assertTrue(player.isPaused)
        window.findViewById<View>(R.id.buttonPausePlay).performClick()
        assertFalse(player.isPaused)

        window.findViewById<View>(R.id.buttonFullscreen).performClick()
        // Fullscreen makes the service stop itself and start the main screen. destroy is then
        // called on the controller to run the service's teardown.
        assertTrue(shadowOf(service).isStoppedBySelf)
        val back = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        controller.destroy()
        assertTrue(floating().isEmpty())
        // The notification under the app name id is expected to be gone once the service is
        // destroyed.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(R.string.app_name))

        // Back on the main screen, a service still running is stopped.
        val again = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals(PlayerNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Turned back off so that later tests leave the video without the floating player.
        Settings.showOverlay = false
        close(again)
    }

    @Test
    fun withFloatingPlayerOffLeavingVideoStartsNoService() {
        leaveVideo(false)
        assertNull(shadowOf(app).nextStartedService)
        // The main screen stays in this case, so its player is stopped before the test ends.
        VideoPresenter.player.stop()
    }
}
