/*
 * Runs the search behind SearchFragment and turns its selections into events. Each non-empty query
 * cancels the running search and starts a background scan. The scan collects channels whose name
 * contains the query, ignoring case, then the channels that the EPG database reports programs for,
 * and hands the map to the fragment. Selecting a channel or a catch-up program posts a play event
 * and a hide-menu event.
 */
package com.symelia.ott.menu.television

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.models.Channel
import com.symelia.ott.models.TVProgram
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.utils.doInBackground
import java.util.concurrent.Future

class SearchPresenter(private val view: SearchFragment): BasePresenter() {
    /**
     * The one running search; it is replaced on every query, so only the newest can be cancelled.
     */
    private var searchTask: Future<*>? = null

    override fun initialize() {
        super.initialize()
        postEvent(ScreenStateChangedEvent("search", true))
    }

    override fun prepareToDestroy() {
        // Guards against a second call, so the closing screen event is posted only once.
        if (isDestroyed)
            return

        postEvent(ScreenStateChangedEvent("search", false))
        super.prepareToDestroy()
    }

    fun onSearchQueryChanged(query: CharSequence) {
        searchAll(query)
    }

    fun onChannelSelected(channel: Channel) {
        // The first entry of the general playlist is passed as the list being played from.
        postEvent(PlayEvent(channel, ResourceKeeper.generalPlaylist[0], ResourceKeeper.generalPlaylist))
        postEvent(HideMenuEvent())
    }

    fun onCatchupProgramSelected(channel: Channel, program: TVProgram) {
        // Catch-up is switched on for the chosen program on the channel itself before playback is
        // asked for.
        channel.enableCatchUp(program)
        postEvent(PlayEvent(channel, ResourceKeeper.generalPlaylist[0], ResourceKeeper.generalPlaylist))
        postEvent(HideMenuEvent())
    }

    private fun searchAll(query: CharSequence) {
        if (query.isEmpty()) {
            searchTask?.cancel(true)
            view.clearSearch()
            return
        }

        val searchResult = hashMapOf<Channel, List<TVProgram>>()

        val task = {
            // Channels whose name matches the query
            for (channel in ResourceKeeper.generalPlaylist[0]) {

                // Lets cancel(true) from a newer query end the scan early. The flag is read without
                // clearing it, so the check at the end still sees the cancel.
                if (Thread.currentThread().isInterrupted)
                    break

                if (channel.name.contains(query, true)) {
                    searchResult[channel] = mutableListOf()
                }
            }

            // Channels with programs matching the query in the EPG
            DatabaseProvider.epgDatabase.slowSearch(query.toString()).let {result ->

                for (channelId in result.keys) {

                    if (Thread.currentThread().isInterrupted)
                        break

                    for (channel in ResourceKeeper.generalPlaylist[0]) {
                        if (channel.id == channelId) {
                            // An EPG hit replaces the empty list that a name match may have stored
                            // for the same channel.
                            searchResult[channel] = result[channelId]!!
                            break
                        }
                    }
                }

            }

            when {
                // Thread.interrupted clears the flag as it reads it; an interrupted scan yields
                // null, which showAll ignores.
                Thread.interrupted() -> null
                else -> searchResult
            }
        }
        searchTask?.cancel(true)
        searchTask = doInBackground(task) {
            view.showAll(it)
        }
    }


}
