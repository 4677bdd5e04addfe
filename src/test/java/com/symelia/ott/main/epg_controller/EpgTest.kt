package com.symelia.ott.main.epg_controller

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.TestServer
import com.symelia.ott.loginAndStartMain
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
        Helper.resetFullToken()
        loginAndStartMain()
        val channels = ResourceKeeper.generalPlaylist[0]
        waitUntil("the channels' programmes") { channels.all { it.hasEPG && it.epg.currentTVProgram != null } }
        val now = System.currentTimeMillis() / 1000
        for (channel in channels) {
            val current = channel.epg.currentTVProgram!!
            assertTrue(current.timeStart <= now && now <= current.timeEnd)
            assertEquals(current.timeEnd, channel.epg.nextTVProgram!!.timeStart)
        }
        // Past programmes stay for the catch-up archive only: a day on 101, none on 102.
        assertTrue(DatabaseProvider.epgDatabase.load(101).any { it.timeEnd < now - 20 * 3600 })
        assertTrue(DatabaseProvider.epgDatabase.load(102).none { it.timeEnd < now })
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
