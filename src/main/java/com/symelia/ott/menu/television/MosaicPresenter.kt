/*
 * Drives the mosaic screen: it picks the favourite or the general playlist at construction, then
 * on initialize announces the screen, posts a StopEvent and asks the view for genres or the
 * channel mosaic. While the mosaic is shown, a Timer triggers one tile refresh per period.
 * Choosing a channel stops that timer, posts a PlayEvent and hides the menu.
 */
package com.symelia.ott.menu.television

import android.os.Handler
import com.symelia.ott.Config
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.events.StopEvent
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import java.util.Timer
import java.util.TimerTask

class MosaicPresenter(private val view: BaseMosaicFragment, var isFavoritePlaylist: Boolean, private var isNeedShowGenres: Boolean)
        : BasePresenter() {

    private var timer: Timer? = null
    /**
     * It is created with no Looper argument, so it is bound to the thread that builds the
     * presenter; timer ticks are posted through it to run on that thread.
     */
    val handler = Handler()

    init {
        TelevisionState.playlist =
                if (isFavoritePlaylist) {
                    // The favourite list is updated before it is read, so the mosaic starts from
                    // its latest contents.
                    ResourceKeeper.updateFavoritePlaylist(view.context)
                    ResourceKeeper.favoritePlaylist
                } else {
                     ResourceKeeper.generalPlaylist
                }
    }

    override fun initialize() {
        super.initialize()
        postEvent(ScreenStateChangedEvent("mosaic", true))
        postEvent(StopEvent())
        if (isNeedShowGenres) {
            showGenresList()
        } else {
            showChannelsList()
        }
    }

    override fun prepareToDestroy() {
        if (isDestroyed) return
        timer?.cancel()
        postEvent(ScreenStateChangedEvent("mosaic", false))
        super.prepareToDestroy()
    }

    fun onGenreSelected(channels: ChannelsList) {
        TelevisionState.selectedChannelsList = channels
        showChannelsList()
    }

    fun onChannelSelected(channel: Channel) {
        play(channel)
    }

    fun play(channel: Channel) {
        stopRefreshing()
        channel.disableCatchUp()
        // The list the mosaic shows becomes the current list sent with the PlayEvent.
        TelevisionState.currentChannelsList = TelevisionState.selectedChannelsList
        Settings.isFirstTimeChannelSelectedAlready = true
        postEvent(PlayEvent(channel, TelevisionState.currentChannelsList, TelevisionState.playlist))
        hideMenu()
    }

    private fun startRefreshisng() {
        view.startRefreshing()
        // Any earlier timer is cancelled first, since a cancelled Timer cannot be rescheduled and
        // two live timers would double the refresh rate; the first tick comes after one second.
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    refreshMosaic()
                }
            }
        }, 1000L, Config.Television.MOSAIC_REFRESH_PERIOD)
        postEvent(StopEvent())
    }

    fun refreshMosaic() {
        view.refreshMosaic()
    }

    fun stopRefreshing() {
        timer?.cancel()
        view.stopRefreshing()
    }

    private fun showGenresList() {
        view.showGenresList(TelevisionState.playlist)
    }

    private fun showChannelsList() {
        view.showMosaic(TelevisionState.selectedChannelsList)
        // Stopping before starting resets both the view's refresh state and the timer each time a
        // list is shown.
        stopRefreshing()
        startRefreshisng()
    }

    private fun hideMenu() {
        postEvent(HideMenuEvent())
    }

}
