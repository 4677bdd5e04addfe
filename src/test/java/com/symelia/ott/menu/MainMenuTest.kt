/*
 * Checks the main menu's screens under Robolectric: the cinema portal in a WebView plays films
 * with episodes and closes back to live, a digit key leaves a film for a channel, and the hide
 * command resumes live. It also checks that camera groups lead to a playing camera, and that genre
 * and favourites events refresh the channel list. The portal is driven by WebView.command, which
 * hands the WebViewClient an address carrying a JSON command and then runs the main looper. Film
 * links point at the test server's /film/ path.
 */
package com.symelia.ott.menu

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.PlayerMode
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.TestServer
import com.symelia.ott.events.RefreshChannelsViewEvent
import com.symelia.ott.events.ShowControlsEvent
import com.symelia.ott.main.MainActivity
import com.symelia.ott.menu.cameras.CamerasFragment
import com.symelia.ott.menu.cinema.CinemaFragment
import com.symelia.ott.menu.television.ListFragment
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.FormatListDialog
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.video.controls.CinemaControlsFragment
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    @After
    fun close() = closeMain()

    /**
     * Built from the port the test server listens on.
     */
    private val films = "http://127.0.0.1:${TestServer.server.port()}/film/"

    /** Opens a screen of the main menu (the TV menu shows first) and returns its view. */
    private inline fun <reified T : Fragment> MainActivity.openMainMenu(button: Int): View {
        val menu = openMenu()
        // The close button leads from the TV menu to the main menu's buttons.
        menu.requireView().findViewById<View>(R.id.close).tap()
        findViewById<View>(button).tap()
        return menu.content<T>().requireView()
    }

    private fun MainActivity.openCinema() = openMainMenu<CinemaFragment>(R.id.cinema).findViewById<WebView>(R.id.webView)

    /** Plays the page's part: it navigates to the address that carries a command. */
    private fun WebView.command(json: String) {
        // The JSON is URL-encoded into the path of a fixed address and offered to the client as a
        // navigation. Idling the main looper lets posted work finish before the asserts.
        shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, "http://film.film/" + URLEncoder.encode(json, "UTF-8"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePortalPlaysAFilmWithItsControlsAndEpisodesAndClosesBackToLive() {
        val main = startMain()
        val page = main.openCinema()
        // Opening the portal stops the player.
        assertTrue(VideoPresenter.player.isStopped)
        // Links are keyed by episode index as strings. Index 0 plays 301.m3u8 first.
        page.command("""{"action":"play","data":{"name":"Sample Film","return_url":"?film=301","index":0,
            "links":{"0":"${films}301.m3u8","1":"${films}302.m3u8"}}}""")
        assertNull(main.menu)
        assertEquals(PlayerMode.CINEMA, VideoPresenter.State.playerMode)
        // 5400000 ms is 90 minutes for the first episode. The second reports 1200000 ms, which is
        // 20 minutes.
        waitUntil("the film") { VideoPresenter.player.duration == 5400000L }

        post(ShowControlsEvent())
        val controls = main.controls<CinemaControlsFragment>().requireView()
        assertEquals("Серия 1", controls.findViewById<TextView>(R.id.episode).text)
        controls.findViewById<View>(R.id.list).tap()
        // The episode list is a dialog tagged FormatDialog in the video fragment, with one row per
        // link.
        val episodes = shown { main.video.childFragmentManager.findFragmentByTag("FormatDialog") as FormatListDialog<*>? }
        val list = episodes.requireView().findViewById<RecyclerView>(R.id.viewList)
        assertEquals(2, list.adapter!!.itemCount)
        list.tapRow(1)
        waitUntil("the second episode") { VideoPresenter.player.duration == 1200000L }

        controls.findViewById<View>(R.id.close).tap()
        // The menu comes back with the portal, at the film's return address.
        val back = shown { main.menu }.content<CinemaFragment>().requireView().findViewById<WebView>(R.id.webView)
        // The film's return_url ?film=301 is loaded after index.php.
        assertTrue(shadowOf(back).lastLoadedUrl.endsWith("index.php?film=301"))
        // The close command, with its own return address, switches to live stream mode and removes
        // the menu.
        back.command("""{"action":"close","data":{"return_url":"?list"}}""")
        assertEquals(PlayerMode.STREAM, VideoPresenter.State.playerMode)
        assertFalse(VideoPresenter.player.isStopped)
        assertNull(main.menu)
    }

    @Test
    fun aChannelNumberTypedDuringAFilmPlaysThatChannel() {
        val main = startMain()
        main.openCinema().command("""{"action":"play","data":{"name":"Sample Film","return_url":"?film=301","index":0,"links":{"0":"${films}301.m3u8"}}}""")
        // With the test playlist, key 3 during a film leads to channel 103, which becomes the last
        // played channel.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3))
        assertEquals(PlayerMode.STREAM, VideoPresenter.State.playerMode)
        assertEquals(103, Settings.lastPlayedChannelId)
    }

    @Test
    fun hideClosesTheMenuAndTheLiveChannelPlaysAgain() {
        val main = startMain()
        main.openCinema().command("""{"action":"hide"}""")
        assertNull(main.menu)
        assertFalse(VideoPresenter.player.isStopped)
        // Playback returns to channel 101.
        assertEquals(101, VideoPresenter.State.currentChannel.id)
    }

    @Test
    fun theCameraGroupsLeadToACameraThatPlays() {
        val main = startMain()
        val list = main.openMainMenu<CamerasFragment>(R.id.cameras).findViewById<RecyclerView>(R.id.mainList)
        // The first group is left out of the check. Then come Streets and Parking.
        val groups = list.tags().map { it as ChannelsList }
        assertEquals(listOf("Streets", "Parking"), groups.drop(1).map { it.genre })
        // groups[2] is Parking, which holds only camera 202.
        list.tapRowOf(groups[2])
        assertEquals(listOf(202), list.tags().map { (it as Channel).id })
        list.tapRow(0)
        assertEquals(202, VideoPresenter.State.currentChannel.id)
        assertTrue(VideoPresenter.State.currentChannel.url.endsWith("/cam/202.m3u8"))
        // Playing camera 202 leaves lastPlayedChannelId at 101.
        assertEquals(101, Settings.lastPlayedChannelId)
        assertNull(main.menu)
        // With a camera playing the menu opens on the cameras themselves.
        val cameras = main.openMenu().content<CamerasFragment>().requireView().findViewById<RecyclerView>(R.id.mainList)
        assertEquals(listOf(201, 202), cameras.tags().map { (it as Channel).id })
    }

    @Test
    fun aSecondGenreOrTheFavouritesShowTheirOwnRows() {
        val main = startMain()
        val menu = main.openMenu().also { main.findViewById<View>(R.id.allChannels).tap() }
        val list = menu.content<ListFragment>().requireView().findViewById<RecyclerView>(R.id.mainList)
        val genres = list.tags().map { it as ChannelsList }
        // Opens the second genre's channels.
        list.tapRowOf(genres[1])
        // The menu sends this to a channel list it shows already, which goes back to the genres.
        post(RefreshChannelsViewEvent(false, true))
        list.tapRowOf(genres[2])
        // The third genre shows exactly its own channels in their order.
        assertEquals(genres[2].map { it.id }, list.tags().map { (it as Channel).id })
        // With true as the first argument, the same event shows the favourite groups, one row per
        // entry of favoritePlaylist.
        post(RefreshChannelsViewEvent(true, true))
        assertEquals(ResourceKeeper.favoritePlaylist.map { it.genre }, list.tags().map { (it as ChannelsList).genre })
    }
}
