package com.symelia.ott.main.epg_controller

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.TestServer
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @Test
    fun downloadedGuideGivesTheChannelsTheirProgrammes() {
        val started = System.currentTimeMillis()
        Helper.resetFullToken()
        loginAndStartMain()
        val channels = ResourceKeeper.generalPlaylist[0]
        // The database keeps what earlier tests loaded, so this start's own server update, which
        // records its time after its clean-up, is waited for too.
        waitUntil("the channels' programmes") {
            Settings.lastEpgRefreshTime >= started && channels.all { it.hasEPG && it.epg.currentTVProgram != null }
        }
        val now = System.currentTimeMillis() / 1000
        for (channel in channels) {
            val current = channel.epg.currentTVProgram!!
            assertTrue(current.timeStart <= now && now <= current.timeEnd)
            assertEquals(current.timeEnd, channel.epg.nextTVProgram!!.timeStart)
        }
        // Past programmes stay for the catch-up archive only: a day on 101, on 102 none that had
        // ended when the clean-up ran (a minute is left for one that ended just after).
        assertTrue(DatabaseProvider.epgDatabase.load(101).any { it.timeEnd < now - 20 * 3600 })
        assertTrue(DatabaseProvider.epgDatabase.load(102).none { it.timeEnd < Settings.lastEpgRefreshTime / 1000 - 60 })
    }

    @Test
    fun loaderPagesOnFromTheLastRecordUntilAnEmptyChunk() {
        TestServer.server
        val all = EPGLoader(0, 1 shl 20).getEpg().map { it.dbId }
        val loader = EPGLoader(0, 2048)
        val paged = ArrayList<Long>()
        var chunks = 0
        while (chunks++ < 1000) {
            val chunk = loader.getEpg()
            if (chunk.isEmpty()) break
            chunk.mapTo(paged) { it.dbId }
        }
        assertTrue(chunks > 2)
        assertEquals(all, paged)
    }
}
