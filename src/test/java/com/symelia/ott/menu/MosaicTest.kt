/*
 * Drives the menu's mosaic screens on a started main screen: the touch grid, whose tiles carry
 * their channel as tag, and the GridLayout used with the dpad qualifier. Each test starts the main
 * screen with startMain, opens the menu and taps the mosaic entry. It then checks the player and
 * whether the menu is still open. The @After step stops the player and the activity so that
 * nothing of one test stays on the bus for the next.
 */
package com.symelia.ott.menu

import android.os.Looper
import android.view.View
import android.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.menu.television.MosaicFragment
import com.symelia.ott.menu.television.TVMosaicFragment
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MosaicTest {

    /**
     * Runs after each test, whether it passed or failed, so the next startMain begins without this
     * test's activity listening on the bus.
     */
    @After
    fun close() = closeMain()

    @Test
    fun aTileShowsItsThumbnailFromTheServerAndPlaysItsChannel() {
        val main = startMain()
        val menu = main.openMenu()
        main.findViewById<View>(R.id.mosaicList).tap()
        val grid = menu.content<MosaicFragment>().requireView().findViewById<RecyclerView>(R.id.mosaicView)
        // The player is expected to be stopped while the mosaic is on screen, and a tile tap is
        // what starts a channel again.
        assertTrue(VideoPresenter.player.isStopped)
        val sport = ResourceKeeper.generalPlaylist[0].first { it.id == 103 }
        // The thumbnail comes from the test server, so this waits up to 30 s; tapRowOf then finds
        // the tile through the row tags, which hold the channel object.
        waitUntil("a thumbnail from the server", 30000) { sport.mosaicPreview != null }
        grid.tapRowOf(sport)
        assertEquals(103, VideoPresenter.State.currentChannel.id)
        // A single tile tap both switches the channel and closes the menu.
        assertNull(main.menu)
    }

    @Test
    @Config(qualifiers = "dpad")
    fun theTvMosaicStopsRefreshingItsTilesWhenTheMenuCloses() {
        val main = startMain()
        val menu = main.openMenu()
        main.findViewById<View>(R.id.mosaicList).tap()
        val grid = menu.content<TVMosaicFragment>().requireView().findViewById<GridLayout>(R.id.gridView)
        assertEquals(4, grid.childCount)
        main.onBackPressed()
        // The first refresh would come 1 s after the mosaic opened, on a view that is gone.
        val end = System.currentTimeMillis() + 1600
        // Idles the main looper over 1.6 s of wall time, past the first refresh at 1 s, so that a
        // refresh still scheduled would run on the removed view inside the test.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.menu)
    }
}
