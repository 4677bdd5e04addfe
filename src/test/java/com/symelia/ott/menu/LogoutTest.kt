/*
 * Walks the change-account path from the main screen: it opens the general menu, chooses exit and
 * then the dialog's negative button, and waits for the splash activity to be started. Afterwards
 * it checks the stored token is gone while the bitrate stays, and that the server now answers the
 * old token with 401. Finally it starts the splash activity from the captured intent and expects
 * the login form.
 */
package com.symelia.ott.menu

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.app.AlertDialog
import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.network.Network
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.confirmDialog
import com.symelia.ott.splash.idle
import com.symelia.ott.utils.Helper
import com.symelia.ott.waitUntil
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun changeAccountRemovesTheDeviceAndStartsTheSplashScreen() {
        val main = loginAndStartMain()
        val token = Helper.getFullToken(main)
        // The menu opens on the channel list; its close button leads to the general menu.
        Bus.post(ShowMenuEvent())
        idle()
        val menu = main.supportFragmentManager.findFragmentById(R.id.menuFrame)!!.requireView()
        menu.findViewById<View>(R.id.close).performClick()
        // The exit button opens a dialog whose negative button is the change-account choice.
        menu.findViewById<View>(R.id.exit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        var intent: Intent? = null
        // Each read of nextStartedActivity takes one intent off the queue, so the matching intent
        // is kept in `intent` for starting the splash screen later.
        waitUntil("the splash screen to be started") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == SplashActivity::class.java.name
        }
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = main.getSharedPreferences("general_prefs", 0)
        assertNull(prefs.getString("mini_token", null))
        // The quality setting is kept, not zeroed.
        assertNotEquals(0, prefs.getInt("bitrate", 0))
        // The server forgot the device's token.
        val form = FormBody.Builder().add("action", "jgetchannellist").add("authmac", token).build()
        // Asks for the channel list with the old token. A 401 shows the server no longer accepts
        // it.
        val request = Request.Builder().url(Config.Api.SERVER_ADDRESS_NEW).post(form).build()
        assertEquals(401, Network.okHttpClient.newCall(request).execute().code())

        // The splash screen asks for a login again.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        confirmDialog("the 401 message")
        assertNotNull(splash.findViewById<View>(R.id.etPersonalAccount))
    }
}
