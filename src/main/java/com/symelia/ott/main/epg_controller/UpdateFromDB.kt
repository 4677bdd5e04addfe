/*
 * Sets each channel's hasEPG flag by checking its id against the channel ids that have EPG in the
 * local database. It then posts RefreshEpgEvent so the controller starts its refresh timer.
 */
package com.symelia.ott.main.epg_controller

import com.symelia.ott.Bus
import com.symelia.ott.events.RefreshEpgEvent
import com.symelia.ott.models.Channel
import com.symelia.ott.utils.log
import com.symelia.ott.utils.data_base.DatabaseProvider

class UpdateFromDB(private val channels: List<Channel>) : Runnable {

    private lateinit var availableIDs: Set<Int>


    override fun run() {
        availableIDs = DatabaseProvider.epgDatabase.getAvailableChannelIds()
        for (channel in channels)
            channel.hasEPG = hasChannelEPG(channel.id)
        log("EPG updating finished")
        Bus.post(RefreshEpgEvent())
    }

    private fun hasChannelEPG(channelId: Int): Boolean {
        return availableIDs.contains(channelId)
    }

}
