/*
 * Pulls new EPG blocks from the server into the local database until an empty block arrives. It
 * then prunes the database against the first playlist, clears each channel's cached EPG, resets
 * hasEPG, stamps the refresh time and posts RefreshEpgEvent. Loading errors are printed, and the
 * cleanup still runs afterwards.
 */
package com.symelia.ott.main.epg_controller

import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.events.RefreshEpgEvent
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.log
import com.symelia.ott.utils.data_base.DatabaseProvider

class UpdateFromServer : Runnable {

    override fun run() {
        val epgDataBase = DatabaseProvider.epgDatabase
        // Loading resumes after the last id saved in the database.
        val loader = EPGLoader(epgDataBase.getLastAddedId(), Config.Television.EPG_LOADING_BLOCK_SIZE)
        val t = System.currentTimeMillis()
        try {
            var programs: List<EPGLoader.TVProgramRaw>?
            // Load chunks until the server returns an empty one
            do {
                if (Thread.interrupted())
                    // An interrupt ends the run without cleanup, without updating
                    // lastEpgRefreshTime and without posting the event.
                    return
                programs = loader.getEpg()
                epgDataBase.save(programs)
                log("Loaded " + loader.bytesLoaded / 1024 + " KB, " + loader.programsLoaded + " programs.")
                Thread.yield()
            } while (programs != null && programs.isNotEmpty())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        log("Total loaded " + loader.totalBytesLoaded / 1024 + " KB, " + loader.totalProgramsLoaded + " programs.")

        val availableChannelIds = epgDataBase.getAvailableChannelIds()
        val channels: ChannelsList = ResourceKeeper.generalPlaylist[0]
        epgDataBase.clean(channels)
        for (channel in channels) {
            channel.epg.clean()
            channel.hasEPG = availableChannelIds.contains(channel.id)
        }
        // Stamped even after a failed download, so needUpdateFromServer waits a full
        // EPG_UPDATE_TIME before the next attempt.
        Settings.lastEpgRefreshTime = System.currentTimeMillis()
        Bus.post(RefreshEpgEvent())
        log("Loading time = " + (System.currentTimeMillis() - t) / 1_000 + " s")
        log("EPG updating finished")
    }
}
