/*
 * Runs the push message service in Robolectric and checks what three messages leave behind: the
 * last posted notification and the stored history. The service is created and its token request is
 * allowed to end before any message is passed to onMessageReceived. The history is then cleared in
 * memory and read back from storage, as a new process would, with the newest message first.
 */
package com.symelia.ott.services

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.symelia.ott.models.Notification
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    /**
     * Builds a data-only message with a title entry and a body entry.
     */
    private fun message(title: String, body: String) =
        RemoteMessage.Builder("format-player@fcm.googleapis.com").addData("title", title).addData("body", body).build()

    @Test
    fun messageShowsNotificationThatOpensSplashAndIsStoredNewestFirst() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // No Play services here: the token request fails, and the service goes on.
        val token = FirebaseMessaging.getInstance().token
        waitUntil("the token request to end") { token.isComplete }
        // Idling after the token task ends lets any callback posted to the main looper run before
        // the messages arrive.
        shadowOf(Looper.getMainLooper()).idle()
        // A message may come with a body alone.
        service.onMessageReceived(RemoteMessage.Builder("format-player@fcm.googleapis.com").addData("body", "Welcome").build())
        service.onMessageReceived(message("Maintenance", "Tonight 2-4"))
        service.onMessageReceived(message("New channel", "Sport Arena is on"))

        // Each message replaces the one shown before it.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotificationService.TAG, 0)
        assertEquals("New channel", shown.extras.getString(EXTRA_TITLE))
        assertEquals("Sport Arena is on", shown.extras.getString(EXTRA_TEXT))
        assertEquals(SplashActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // Another process reads the history back from storage.
        NotificationService.notifications = arrayListOf()
        NotificationService.loadNotifications(app)
        // The message without a title is stored with an empty title, and the list runs from newest
        // to oldest.
        assertEquals(listOf(Notification("New channel", "Sport Arena is on"), Notification("Maintenance", "Tonight 2-4"), Notification("", "Welcome")),
            NotificationService.notifications)
    }
}
