/*
 * Holds the logic behind ListFragment. At construction it stores the general or favorites playlist
 * in TelevisionState. On initialize it fills the fragment with genres or channels, and it turns
 * channel and program picks into PlayEvent and HideMenuEvent posts. initialize and
 * prepareToDestroy mark the visible period with ScreenStateChangedEvent "channels" true and false.
 * refresh, received through Otto, replaces both flags, picks the playlist again and reruns
 * initialize.
 */
package com.symelia.ott.menu.television

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.RefreshChannelsViewEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.video.controls.ControlsPresenter
import com.squareup.otto.Subscribe

class ListPresenter(
    private val view: ListFragment,
    var isFavoritePlaylist: Boolean,
    private var isNeedShowGenres:Boolean
) : BasePresenter() {

    /**
     * Holds the playing channel: initialize copies it from VideoPresenter.State and
     * onChannelSelected replaces it. The catch-up methods would throw if called before initialize.
     */
    private lateinit var channel: Channel

    /**
     * The favorites playlist is rebuilt from the fragment's context before it is used. refresh
     * repeats this same choice.
     */
    init {
        TelevisionState.playlist = if (!isFavoritePlaylist) ResourceKeeper.generalPlaylist
        else {
            ResourceKeeper.updateFavoritePlaylist(view.context)
            ResourceKeeper.favoritePlaylist
        }
    }

    override fun initialize() {
        super.initialize()
        
        postEvent(ScreenStateChangedEvent("channels", true))

        channel = VideoPresenter.State.currentChannel
        
        when {
            isNeedShowGenres -> showGenresList()
            else -> showChannelsList()
        }
    }

    override fun prepareToDestroy() {
        // Skips teardown when the presenter already reports itself destroyed, so the closing state
        // event is not posted again.
        if (isDestroyed) {
            return
        }
        
        postEvent(ScreenStateChangedEvent("channels", false))
        
        super.prepareToDestroy()
    }

    fun onGenreSelected(channelsList: ChannelsList) {
        TelevisionState.selectedChannelsList = channelsList
        
        showChannelsList()
    }
    
    /**
     * Every click resets maxBitrate to 0. A different channel hides the guide and plays. On the
     * playing channel, the first click opens its guide if it has EPG, and a click while the guide
     * shows, or on a channel without EPG, only hides the menu.
     */
    fun onChannelSelected(channel: Channel) {
        ControlsPresenter.maxBitrate = 0
        
        if (this.channel != channel) {
            this.channel = channel
            hideEpg()
            play()
            
        } else {
            if (!channel.hasEPG || view.isEpgShowing) {
                hideMenu()
                
            } else {
                showEpg(channel)
            }
        }
    }

    private fun showChannelsList() {
        view.showChannelsList(TelevisionState.selectedChannelsList)
    }

    private fun showGenresList() {
        view.showGenresList(TelevisionState.playlist)
    }

    fun onCatchupProgramSelected(program: TVProgram) {
        channel.enableCatchUp(program)

        play()
    }

    fun onOnlineProgramSelected() {
        channel.disableCatchUp()

        play()
    }

    /**
     * Makes the list being browsed the current list and records that a channel has been chosen. It
     * then posts the channel with both lists, and closes the menu.
     */
    private fun play() {
        TelevisionState.currentChannelsList = TelevisionState.selectedChannelsList
        Settings.isFirstTimeChannelSelectedAlready = true

        postEvent(
            PlayEvent(
                channel,
                TelevisionState.currentChannelsList,
                TelevisionState.playlist
            )
        )

        hideMenu()
    }
    
    private fun hideMenu() {
        postEvent(HideMenuEvent())
    }

    private fun hideEpg() {
        view.hideEpg()
    }

    private fun showEpg(channel: Channel) {
        view.showEpg(channel)
    }

    /**
     * Flips the flag, then saves the channel to the favorites database or removes it, to match the
     * new value.
     */
    fun onChangeFavorite(channel: Channel) {
        channel.isFavorite = !channel.isFavorite

        if (channel.isFavorite) {
            DatabaseProvider.favoritesDatabase.save(channel)

        } else {
            DatabaseProvider.favoritesDatabase.remove(channel)
        }
    }

    /**
     * Reruns initialize without a prior prepareToDestroy, so the open screen state is posted
     * again.
     */
    @Subscribe
    fun refresh(event: RefreshChannelsViewEvent) {
        isFavoritePlaylist = event.isFavoritePlaylist
        isNeedShowGenres = event.isNeedShowGenres

        TelevisionState.playlist = if (!isFavoritePlaylist) ResourceKeeper.generalPlaylist
        else {
            ResourceKeeper.updateFavoritePlaylist(view.context)
            ResourceKeeper.favoritePlaylist
        }

        initialize()
    }

}
