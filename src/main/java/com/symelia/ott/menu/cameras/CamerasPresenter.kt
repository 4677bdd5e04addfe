/*
 * Decides which cameras list the fragment shows and turns a channel tap into playback. It reads
 * ResourceKeeper.camerasPlaylist, remembers the group last picked and posts events.
 */
package com.symelia.ott.menu.cameras

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList

class CamerasPresenter(private val view: CamerasFragment, val isNeedShowGenres: Boolean) : BasePresenter() {
    /**
     * Starts as the first group, so the playlist needs at least one entry when the presenter is
     * built.
     */
    private var currentCamerasList: ChannelsList = ResourceKeeper.camerasPlaylist[0]

    override fun initialize() {
        super.initialize()
        // Groups appear only with more than two entries and the flag set; otherwise the first
        // group's channels are shown directly.
        if (ResourceKeeper.camerasPlaylist.size > 2 && isNeedShowGenres) {
            view.showGenresList(ResourceKeeper.camerasPlaylist)
        } else {
            view.showChannelsList(ResourceKeeper.camerasPlaylist[0])
        }
    }

    fun onChannelSelected(channel: Channel) {
        // The play event carries the current group and the full playlist, then a second event
        // hides the menu.
        postEvent(PlayEvent(channel, currentCamerasList, ResourceKeeper.camerasPlaylist))
        postEvent(HideMenuEvent())
    }

    fun onGenreSelected(channelsList: ChannelsList) {
        currentCamerasList = channelsList
        view.showChannelsList(channelsList)
    }
}
