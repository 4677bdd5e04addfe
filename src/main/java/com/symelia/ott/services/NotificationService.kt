package com.symelia.ott.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.symelia.ott.R
import com.symelia.ott.models.Notification
import com.symelia.ott.splash.SplashActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class NotificationService : FirebaseMessagingService() {

    /**
     * Every new service instance subscribes this install to the "format-player" topic.
     */
    override fun onCreate() {
        super.onCreate()
        // Firebase takes the service's context, which it has from here on, not in its constructor.
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().subscribeToTopic("format-player")
        // Fills the shared list from storage before any message is added to it.
        loadNotifications(this)
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    // Hands the current registration token to onNewToken, as if it had just been
                    // issued. Without Play services or a network there is none, and result throws.
                    if (task.isSuccessful) this@NotificationService.onNewToken(task.result!!)
                }

            });
        } catch (e: Exception) {

        }

    }

    override fun onMessageReceived(message: RemoteMessage) {
        // This method is called when a new message is received

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = TAG
            val descriptionText = TAG
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(TAG, name, importance)
            mChannel.description = descriptionText
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        // Clears any existing task so the app restarts from the splash screen.
        val intent = Intent(this, SplashActivity::class.java).apply { setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val builder = NotificationCompat.Builder(this, TAG)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message?.getData()?.get("title"))
            .setContentText(message?.getData()?.get("body"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setColor(resources.getColor(R.color.format_green))

        val notification = builder.build();
        val notificationManager = NotificationManagerCompat.from(this);
        // A fixed tag and id 0 mean each message replaces the previous notification.
        notificationManager.notify(TAG, 0, notification);

        // Newest first. A title or body missing from the data is stored as empty text.
        notifications.add(
            0,
            Notification(
                message?.getData()?.get("title") ?: "",
                message?.getData()?.get("body") ?: ""
            )
        )
        saveNotifications()
    }

    private fun saveNotifications() {
        val json = Gson().newBuilder().create().toJson(notifications)
        val editor = getSharedPreferences("notifications", MODE_PRIVATE).edit()
        editor.putString("notifications", json)
        // Writes synchronously, so the list is stored before the method returns.
        editor.commit()
    }

    companion object {
        const val TAG = "NotificationService"

        /**
         * Shared by all instances and read by other classes; saveNotifications persists it, and
         * loadNotifications reads it back in any process, also where this service has not run.
         */
        var notifications = arrayListOf<Notification>()

        fun loadNotifications(context: Context) {
            val gson = Gson().newBuilder().create()
            val type: Type = object : TypeToken<ArrayList<Notification?>?>() {}.getType()
            // An empty JSON list is the default, so a first run yields an empty list.
            notifications = gson.fromJson(
                context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString(
                    "notifications",
                    gson.toJson(ArrayList<Notification>()),
                ), type
            )
        }
    }
}
