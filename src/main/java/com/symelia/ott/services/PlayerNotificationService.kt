/*
 * Keeps playback of the shared WebPlayer running outside the main screen as a foreground service,
 * with a media notification and a floating window that shows the video and three buttons. onCreate
 * takes the player from the companion's webplayer and hands it to a PlayerNotificationManager,
 * whose adapter reads title, text and icon from the companion's state; it then builds the floating
 * layout. The manager's callbacks control the service's lifetime: onNotificationStarted moves it
 * to the foreground, and onNotificationCancelled closes the window and stops it. Both companion
 * fields must be set before the service starts.
 */
package com.symelia.ott.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.view.View
import android.widget.Button

import com.symelia.ott.R
import com.symelia.ott.main.MainActivity
import com.symelia.ott.player.WebPlayer
import com.symelia.ott.video.VideoPresenter
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.SimpleExoPlayerView

import io.hamed.floatinglayout.FloatingLayout
import io.hamed.floatinglayout.callback.FloatingListener

/**
 * The service is its own notification, floating-window and click listener, so every callback works
 * on the same player, floatingLayout and buttonPausePlay fields.
 */
class PlayerNotificationService : Service(), PlayerNotificationManager.NotificationListener, FloatingListener,
        View.OnClickListener {

    override fun onBind(intent: Intent?): IBinder? { return null }
    override fun onCloseListener() {}

    private var channelId: String = "channelId"
    private var notificationId: Int = 123
    lateinit var playerNotificationManager: PlayerNotificationManager
    lateinit var floatingLayout: FloatingLayout
    lateinit var player: SimpleExoPlayer
    /**
     * Stays null until the floating layout calls onCreateListener; until then the state listener's
     * icon updates are skipped by the safe calls.
     */
    private var buttonPausePlay: Button? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The player it shows lives only in this process, so a service the system killed is not
        // recreated: with the process gone, webplayer would be null in initNotification.
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        initNotification()
    }

    private fun initNotification() {
        if (webplayer != null) {
            webplayer!!.play()
        }

        // Notification, floating view and the app all drive this one player instance, so anything
        // done to it here, including release in onDestroy, also affects webplayer.
        player = webplayer!!.currentPlayer!!
        player.playWhenReady = true

        // The manager asks the adapter for content whenever it rebuilds the notification; title
        // and text come out null when the channel has no current programme.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this,
                channelId,
                R.string.app_name,
                R.string.app_name,
                object : PlayerNotificationManager.MediaDescriptionAdapter {
                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        // Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is
                        // reused, so tapping the notification always opens MainActivity.
                        return PendingIntent.getActivity(this@PlayerNotificationService, 0,
                                Intent(this@PlayerNotificationService, MainActivity::class.java),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                    override fun getCurrentContentText(player: Player): String? {
                        return state.currentChannel.epg.currentTVProgram?.description
                    }

                    override fun getCurrentContentTitle(player: Player): String? {
                        return state.currentChannel.epg.currentTVProgram?.title
                    }

                    // The icon is returned at once, so the callback is never used for a later
                    // bitmap.
                    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                        return state.currentChannel.icon
                    }
                })
        playerNotificationManager.setNotificationListener(this)
        // No previous or next actions appear; only play and pause controls remain.
        playerNotificationManager.setUseNavigationActions(false)
        // Public visibility shows the full notification, controls included, on the lock screen.
        playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC)
        // Attaching the player lets the manager post the notification, which leads to
        // onNotificationStarted and startForeground.
        playerNotificationManager.setPlayer(player)

        floatingVideoPlayer()
        player.addListener(object : Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}

            override fun onSeekProcessed() {}

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

            // Keeps the floating play/pause button in sync with the player state
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // The icon shows what a tap will do: play while paused or stopped, otherwise
                // pause.
                if (webplayer!!.isPaused or webplayer!!.isStopped) {
                    buttonPausePlay?.background =
                            resources.getDrawable(R.drawable.ic_play)
                } else {
                    buttonPausePlay?.background =
                            resources.getDrawable(R.drawable.ic_pause)
                }
            }

            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onPlayerError(error: ExoPlaybackException?) {}

            override fun onPositionDiscontinuity(reason: Int) {}

            override fun onRepeatModeChanged(repeatMode: Int) {}

        })
    }

    private fun floatingVideoPlayer() {
        floatingLayout = FloatingLayout(this, R.layout.floating_video_player)
        floatingLayout.setFloatingListener(this)
        // create() shows the window and calls onCreateListener with the inflated view, where the
        // buttons are wired.
        floatingLayout.create()
    }

    override fun onNotificationStarted(notificationId: Int, notification: Notification?) {
        startForeground(notificationId, notification)
    }

    override fun onNotificationCancelled(notificationId: Int) {
        // Dismissing the notification closes the window and stops the service; onDestroy then
        // releases the player.
        floatingLayout.destroy()
        stopSelf()
    }

    override fun onCreateListener(view: View?) {
        // The built-in controller is hidden so playback is controlled only through the three
        // buttons and the notification.
        view?.findViewById<SimpleExoPlayerView>(R.id.floatingExoPlayer)?.player = player
        view?.findViewById<SimpleExoPlayerView>(R.id.floatingExoPlayer)?.useController = false
        buttonPausePlay = view?.findViewById(R.id.buttonPausePlay)
        buttonPausePlay?.setOnClickListener(this)
        (view?.findViewById<Button>(R.id.buttonFullscreen) as Button).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonStop).setOnClickListener(this)
    }

    override fun onDestroy() {
        floatingLayout.destroy()
        // The manager is detached before the player is stopped and released, so it does not update
        // the notification from a released player.
        playerNotificationManager.setPlayer(null)
        player.playWhenReady = false
        player.stop()
        player.seekTo(0L)
        player.release()
        super.onDestroy()
    }

    /**
     * Removing the app's task from recents also ends the service and its window.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
        floatingLayout.destroy()
    }

    /**
     * Each button id is checked on its own; a view matches at most one branch.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            if (view.id == R.id.buttonPausePlay) {
                if (webplayer!!.isPaused or webplayer!!.isStopped) {
                    webplayer?.play()
                    view.background =
                            resources.getDrawable(R.drawable.ic_pause)
                } else {
                    webplayer?.pause()
                    view.background =
                            resources.getDrawable(R.drawable.ic_play)
                }
            }
        }
        // stopSelf leads to onDestroy, which releases the player, before MainActivity is opened.
        if (view != null) { if (view.id == R.id.buttonFullscreen) { stopSelf(); openActivity() } }
        if (view != null) { if (view.id == R.id.buttonStop) { stopSelf() } }
    }

    private fun openActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // A service is not an activity, so starting one from here needs FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The caller must set both before starting the service; state is lateinit, so reading it unset
     * throws UninitializedPropertyAccessException.
     */
    companion object { var webplayer: WebPlayer? = null; lateinit var state: VideoPresenter.State }

}
