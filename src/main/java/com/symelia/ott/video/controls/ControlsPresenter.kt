/*
 * Connects a video controls fragment to a WebPlayer and to the app's event bus. initialize
 * announces that the controls screen is shown, starts two timers, asks for fresh EPG data and
 * fills the view. From then on, a repeating timer keeps redrawing the view, and a one-shot timer
 * hides the controls unless it is restarted first. Both timers run on background threads and post
 * their work through the handler, so refresh and hide requests reach the view on the thread that
 * created this presenter. The player must be assigned before any player-backed property or
 * playback method is used.
 */
package com.symelia.ott.video.controls

import android.os.Handler
import com.symelia.ott.Config
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideControlsEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.RefreshEpgEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.events.ShowEpgOnVideoEvent
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.events.ShowSelectQualityDialogEvent
import com.symelia.ott.events.StopEvent
import com.symelia.ott.events.StreamInfoRefreshedEvent
import com.symelia.ott.models.Film
import com.symelia.ott.player.WebPlayer
import com.symelia.ott.video.VideoPresenter
import com.squareup.otto.Subscribe
import java.util.Timer
import java.util.TimerTask

class ControlsPresenter(private val view: BaseControlsFragment) : BasePresenter() {

    lateinit var player: WebPlayer
    private var hideTimer: Timer? = null
    private var refreshTimer: Timer? = null
    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs the
     * presenter; timer callbacks are posted here.
     */
    private val handler = Handler()

    val isPlayerPaused: Boolean
        get() = player.isPaused

    val isPlayerStopped: Boolean
        get() = player.isStopped

    val duration: Long
        get() = player.duration

    val currentPosition: Long
        get() = player.currentPosition

    val bufferedPosition: Long
        get() = player.bufferedPosition

    /**
     * Starting the refresh timer before calling prepareToShow means the first timed refresh can
     * only come 100 ms after initialize.
     */
    override fun initialize() {
        super.initialize()
        postEvent(ScreenStateChangedEvent("controls", true))
        initRefreshTimer()
        initHideTimer()
        postEvent(RefreshEpgEvent())
        view.prepareToShow(VideoPresenter.State.currentVideoStream)
    }

    override fun prepareToDestroy() {
        // A second call returns here, so the closed-screen event is posted and the timers are
        // cancelled only once.
        if (this.isDestroyed) return

        postEvent(ScreenStateChangedEvent("controls", false))

        if (refreshTimer != null) refreshTimer!!.cancel()
        if (hideTimer != null) hideTimer!!.cancel()

        super.prepareToDestroy()
    }

    @Subscribe
    fun onStreamInfoRefreshed(event: StreamInfoRefreshedEvent) {
        // Triggered by the event bus whenever stream info is refreshed; the quality icon shown is
        // chosen from the reported bitrate.
        view.setQualityIcon(ResourceKeeper.getQualityIcon(event.bitrate))
    }

    fun showMenu() {
        postEvent(ShowMenuEvent())
    }

    fun showEPG() {
        postEvent(ShowEpgOnVideoEvent())
        // The controls are hidden so the EPG overlay is shown on its own.
        postEvent(HideControlsEvent())
    }

    fun showSelectQualityDialog() {
        postEvent(ShowSelectQualityDialogEvent())
    }

    fun setPlayerPosition(position: Long) {
        player.currentPosition = position
    }

    fun rewindBackward() {
        rewind(-Config.REWIND_PERIOD.toLong())
    }

    fun rewindForward() {
        rewind(Config.REWIND_PERIOD.toLong())
    }

    fun play(film: Film) {
        postEvent(PlayEvent(film))
    }

    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    fun stop() {
        player.stop()
    }

    fun exitCinema() {
        // Order matters: hide the controls, stop playback, then bring up the menu.
        postEvent(HideControlsEvent())
        postEvent(StopEvent())
        postEvent(ShowMenuEvent())
    }

    fun exitCatchup() {
        postEvent(HideControlsEvent())
        // Takes the same steps as exitCinema, but posts a film-less PlayEvent instead of
        // StopEvent.
        postEvent(PlayEvent())
        postEvent(ShowMenuEvent())
    }

    fun stopHideTimer() {
        // Cancels only the current timer; initHideTimer must be called again for the controls to
        // auto-hide.
        hideTimer?.cancel()
    }

    fun hideControls() {
        postEvent(HideControlsEvent())
    }

    fun refresh() {
        // A refresh posted before prepareToDestroy may come after the view is gone.
        if (!isDestroyed) view.refresh(VideoPresenter.State.currentVideoStream)
    }

    private fun initRefreshTimer() {
        refreshTimer?.cancel()
        refreshTimer = Timer()
        // The first tick comes after 100 ms, then one every 300 ms, until prepareToDestroy cancels
        // it.
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post { refresh() }
            }
        }, 100, 300)
    }

    /**
     * Calling this again cancels the pending hide and restarts the full display time, which keeps
     * the controls visible while the user acts.
     */
    fun initHideTimer() {
        hideTimer?.cancel()
        hideTimer = Timer()
        hideTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post { postEvent(HideControlsEvent()) }
            }
        }, Config.VIDEO_INFO_DISPLAY_TIME.toLong())
    }

    /**
     * Moves the position relative to its current value, for example from 60000 to 70000 when time
     * is 10000, then restarts the hide countdown.
     */
    private fun rewind(time: Long) {
        player.currentPosition = player.currentPosition + time
        initHideTimer()
    }

    companion object {
        var maxBitrate = 0
    }

    fun onNeedFilmsEpisodesList() {
        VideoPresenter.State.currentFilm?.let { view.showFilmEpisodesSelectionDialog(it) }
    }
}
