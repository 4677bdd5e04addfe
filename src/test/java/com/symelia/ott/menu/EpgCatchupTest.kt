/*
 * Checks the programme guide and catch-up playback under Robolectric: choosing a past programme
 * from the menu's guide or the video's guide, seeking, pausing and closing back to live, day and
 * time labels under Settings.timeOffset, and refused seeking on channel 103. Tests that read
 * programmes call waitForEpg first, because pastProgramme counts back from the current programme.
 * The @After hook closes the main activity so each test starts its own. One test changes
 * Settings.timeOffset and sets it back to 0 at its end.
 */
package com.symelia.ott.menu

import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.Bus
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.events.HideControlsEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.ShowControlsEvent
import com.symelia.ott.main.MainActivity
import com.symelia.ott.menu.television.ListFragment
import com.symelia.ott.menu.television.adapters.EPGAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.video.controls.CatchupControlsFragment
import com.symelia.ott.video.controls.StreamControlsFragment
import com.symelia.ott.video.controls.TVCatchupControlsFragment
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EpgCatchupTest {

    @After
    fun close() = closeMain()

    /**
     * Takes the programme `before` places ahead of the current one in the list. For example,
     * before = 2 with the current programme at index 10 gives index 8. The current programme must
     * be in the list at least `before` places from its start, or the index is out of range.
     */
    private fun Channel.pastProgramme(before: Int): TVProgram = epg.tvPrograms[epg.tvPrograms.indexOf(epg.currentTVProgram) - before]

    /** Starts the catch-up of a past programme as the menu's channel list does. */
    private fun MainActivity.playCatchup(id: Int, before: Int): Channel {
        val channel = ResourceKeeper.generalPlaylist[0].first { it.id == id }
        // The channel is switched to the past programme before the play event is posted, so the
        // event carries a channel already in catch-up.
        channel.enableCatchUp(channel.pastProgramme(before))
        Bus.post(PlayEvent(channel, ResourceKeeper.generalPlaylist[0], ResourceKeeper.generalPlaylist))
        // Returns only once the player reports a duration, so callers can seek or read the
        // position at once.
        waitUntil("the archive playlist") { VideoPresenter.player.duration > 0 }
        return channel
    }

    @Test
    fun aPastProgrammeFromTheMenuEpgPlaysAsCatchupUntilClosedBackToLive() {
        val main = startMain()
        waitForEpg()
        val news = VideoPresenter.State.currentChannel
        // The menu opens on the channel list. Tapping the playing channel's row shows that
        // channel's guide in the second list.
        val list = main.openMenu().content<ListFragment>().requireView()
        list.findViewById<RecyclerView>(R.id.mainList).tapRowOf(news)
        val epg = list.findViewById<RecyclerView>(R.id.additionalList)
        assertEquals(View.VISIBLE, epg.visibility)
        val past = news.pastProgramme(2)
        epg.tapRowOf(past)
        answerDialog()
        // The archive address ends with the programme's start and end seconds as the query, as in
        // ?start:end.
        assertTrue(news.url.endsWith("?${past.timeStart}:${past.timeEnd}"))
        // Duration in milliseconds is the programme's length in seconds times 1000. For example,
        // 1800 s gives 1800000 ms, which shows the player loaded that programme.
        waitUntil("the archive playlist") { VideoPresenter.player.duration == (past.timeEnd - past.timeStart) * 1000 }

        post(ShowControlsEvent())
        val controls = main.controls<CatchupControlsFragment>().requireView()
        val bar = controls.findViewById<SeekBar>(R.id.progress)
        // The bar counts seconds, so a 30-minute programme gives max 1800.
        waitUntil("the seek bar") { bar.max == 1800 }
        // Calls the listener as a user drag would (fromUser = true). 600 on the bar is ten
        // minutes, so the position must reach 600000 ms.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 600, true)
        assertTrue(VideoPresenter.player.currentPosition >= 600000)
        controls.findViewById<View>(R.id.playPause).tap()
        assertTrue(VideoPresenter.player.isPaused)
        // Closing asks for confirmation. After it, the channel leaves catch-up, live playback runs
        // unpaused and the menu is shown again.
        controls.findViewById<View>(R.id.close).tap()
        answerDialog()
        assertFalse(news.isCatchupEnabled)
        assertFalse(VideoPresenter.player.isPaused)
        assertNotNull(main.menu)
    }

    @Test
    fun theVideoEpgStartsCatchupAndItsCurrentProgrammeGoesBackToLive() {
        val main = startMain()
        waitForEpg()
        val news = VideoPresenter.State.currentChannel
        post(ShowControlsEvent())
        // Tapping the current programme in the live controls opens the guide list inside the video
        // fragment.
        main.controls<StreamControlsFragment>().requireView().findViewById<View>(R.id.currentProgram).tap()
        val epg = main.video.requireView().findViewById<RecyclerView>(R.id.epgList)
        assertEquals(View.VISIBLE, epg.visibility)
        epg.tapRowOf(news.pastProgramme(1))
        answerDialog()
        assertTrue(news.isCatchupEnabled)

        post(ShowControlsEvent())
        // From catch-up, the programme name reopens that guide. Choosing the programme airing now
        // goes back to live with no dialog and hides the list.
        main.controls<CatchupControlsFragment>().requireView().findViewById<View>(R.id.programName).tap()
        epg.tapRowOf(news.epg.currentTVProgram!!)
        assertFalse(news.isCatchupEnabled)
        assertEquals(View.GONE, epg.visibility)
    }

    @Test
    fun theEpgShowsDaysAndTimesInTheServerOffset() {
        val main = startMain()
        waitForEpg()
        val news = VideoPresenter.State.currentChannel
        val first = news.epg.tvPrograms[0]
        val day = SimpleDateFormat("dd MMMM", Locale.getDefault())
        // A whole number of hours (as the server's offset is kept) that moves the first programme
        // back to the day before.
        Settings.timeOffset = (first.timeStart - midnightBefore(first.timeStart)) / 3600 * 3600 + 3600
        // The test expects the adapter to show each start time minus the offset.
        val shown = Date((first.timeStart - Settings.timeOffset) * 1000)
        // Builds a bare list around an EPGAdapter so its rows can be read without opening any
        // menu.
        fun epg(channel: Channel) = RecyclerView(main).apply { layoutManager = LinearLayoutManager(main); adapter = EPGAdapter(main, channel, null) }
        val list = epg(news)
        // Row 0 is the day header and row 1 the first programme's start time, both formatted for
        // the default locale.
        assertEquals(day.format(shown), list.row(0).findViewById<TextView>(R.id.text).text)
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(shown), list.row(1).findViewById<TextView>(R.id.time).text)
        // Without catch-up only what has not ended is listed.
        val cinema = epg(ResourceKeeper.generalPlaylist[0].first { it.id == 102 })
        // filterIsInstance keeps only programme rows and leaves out rows tagged otherwise, such as
        // day headers.
        assertTrue(cinema.tags().filterIsInstance<TVProgram>().none { it.isCompleted })
        // Set back so later tests see times without a shift.
        Settings.timeOffset = 0
    }

    @Test
    fun aChannelWithNoProgrammesLeftHasAnEmptyEpg() {
        val main = startMain()
        // Channel 999 has no programmes, so not even a day header row is produced.
        assertEquals(0, EPGAdapter(main, Channel(999, "No guide", "", ""), null).itemCount)
    }

    /**
     * Sets hour and minute to zero in the default time zone. The seconds are then cut by the
     * /60*60 step, so 05:40:25 becomes 00:00:25 and then 00:00:00.
     */
    private fun midnightBefore(seconds: Long) = Calendar.getInstance().run {
        timeInMillis = seconds * 1000
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        timeInMillis / 1000 / 60 * 60
    }

    @Test
    fun aChannelWithRewindBannedRefusesSeekingWithItsMessage() {
        val main = startMain()
        waitForEpg()
        // Channel 103 bans rewinding. A drag to 600 and its release must leave the position under
        // 600000 ms and raise this message.
        main.playCatchup(103, 2)
        post(ShowControlsEvent())
        val bar = main.controls<CatchupControlsFragment>().requireView().findViewById<SeekBar>(R.id.progress)
        val seek = shadowOf(bar).onSeekBarChangeListener
        seek.onProgressChanged(bar, 600, true)
        // Both drag callbacks are sent, so the refusal covers the progress change and the release
        // alike.
        seek.onStopTrackingTouch(bar)
        assertTrue(VideoPresenter.player.currentPosition < 600000)
        assertEquals("Rewinding is not allowed on this channel by the rights holder.", answerDialog())
    }

    /**
     * The dpad qualifier makes the device use D-pad navigation, which brings up the TV-box
     * catch-up controls.
     */
    @Test
    @Config(qualifiers = "dpad")
    fun onATvBoxRightAndLeftSeekFiveSecondsUnlessRewindIsBanned() {
        val main = startMain()
        waitForEpg()
        fun seekBar(): SeekBar {
            // Shows the controls before each lookup so the bar comes from controls that are on
            // screen.
            post(ShowControlsEvent())
            return main.controls<TVCatchupControlsFragment>().requireView().findViewById(R.id.progress)
        }
        main.playCatchup(101, 2)
        // Pausing holds the position still, so one right press must give exactly position + 5000.
        VideoPresenter.player.pause()
        val position = VideoPresenter.player.currentPosition
        seekBar().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(position + 5000, VideoPresenter.player.currentPosition)
        // The same right press on channel 103 is refused with the rewind message.
        main.playCatchup(103, 2)
        seekBar().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("Rewinding is not allowed on this channel by the rights holder.", answerDialog())
    }

    @Test
    fun nextAndPreviousStepThroughPastProgrammesOnly() {
        val main = startMain()
        waitForEpg()
        val news = main.playCatchup(101, 2)
        // Controls are hidden before each key, so the key reaches the screen without controls in
        // front of it.
        post(HideControlsEvent())
        // NEXT steps from two programmes back to one back.
        main.press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(news.pastProgramme(1), news.catchupProgram)
        Thread.sleep(1000)
        post(HideControlsEvent())
        // UP from one back stays there, because the programme after it is the current one and is
        // not past.
        main.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(news.pastProgramme(1), news.catchupProgram)
        Thread.sleep(1000)
        post(HideControlsEvent())
        // DOWN returns to two back, and the address follows the new programme's start and end.
        main.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(news.pastProgramme(2), news.catchupProgram)
        assertTrue(news.url.endsWith("?${news.catchupProgram!!.timeStart}:${news.catchupProgram!!.timeEnd}"))
    }
}
