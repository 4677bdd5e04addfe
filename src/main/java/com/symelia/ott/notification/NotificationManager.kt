/*
 * Builds a notification whose tap opens SplashActivity in a fresh task and posts it through
 * NotificationManagerCompat under the caller's id, so posting again with the same id replaces the
 * earlier notification.
 */
package com.symelia.ott.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.symelia.ott.splash.SplashActivity

object NotificationManager {

    fun createLargeNotification(context: Context, channelId: String, icon: Int, bitmap: Bitmap, title: String, text: String, id: Int) {

        val intent = Intent(context, SplashActivity::class.java)
        // NEW_TASK lets a context that is not an Activity start the activity, and CLEAR_TASK
        // removes the app's existing task so the splash screen starts from scratch.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pending = PendingIntent.getActivity(context, 0, intent, 0)
        // Auto-cancel is off, so the notification stays after it is tapped.
        val notifBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setContentIntent(pending)


        postNotification(id, context, notifBuilder.build())
    }

    private fun postNotification(notificationId: Int, context: Context, notification: Notification) {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

}
