// Stand-in for ExoPlayer 2.8/2.9's PlayerNotificationManager, not the library. createWithNotificationChannel
// creates the channel; setPlayer(player) posts one plain notification (title, text, content intent and
// large icon from the MediaDescriptionAdapter, small icon android.R.drawable.ic_media_play, the
// visibility set) and tells onNotificationStarted; setPlayer(null) cancels it and tells
// onNotificationCancelled. It has no play/pause or navigation actions and does not follow the player.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {
    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        /** Returns the icon now, or null and hands it to the callback later. */
        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public interface NotificationListener {
        void onNotificationStarted(int notificationId, Notification notification);

        void onNotificationCancelled(int notificationId);
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter adapter;
    private final NotificationManager notificationManager;
    private NotificationListener notificationListener;
    private int visibility = Notification.VISIBILITY_PRIVATE;
    private Player player;

    private PlayerNotificationManager(Context context, String channelId, int notificationId, MediaDescriptionAdapter adapter) {
        this.context = context;
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId,
            int channelName, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(channelName),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter);
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    /** Kept for the caller; the stand-in notification has no actions. */
    public void setUseNavigationActions(boolean useNavigationActions) {
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        this.player = player;
        if (player != null) {
            // The large-icon callback re-posts only while the same player is still set. Unlike the
            // library, the callback does not hop to the main thread first.
            Notification notification = buildNotification(player, adapter.getCurrentLargeIcon(player, bitmap -> {
                if (this.player == player) notificationManager.notify(notificationId, buildNotification(player, bitmap));
            }));
            notificationManager.notify(notificationId, notification);
            // If the caller switches straight from one player to another, this stub calls
            // onNotificationStarted again. The library calls it only when the notification first
            // starts.
            if (notificationListener != null) notificationListener.onNotificationStarted(notificationId, notification);
        } else {
            notificationManager.cancel(notificationId);
            if (notificationListener != null) notificationListener.onNotificationCancelled(notificationId);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(Player player, Bitmap largeIcon) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(adapter.getCurrentContentTitle(player))
                .setContentText(adapter.getCurrentContentText(player))
                .setContentIntent(adapter.createCurrentContentIntent(player))
                .setLargeIcon(largeIcon)
                .setVisibility(visibility)
                .build();
    }
}
