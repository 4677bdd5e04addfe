/*
 * Tests the menu's search screen and its adapter. The search helper opens the menu and taps the
 * search entry. It switches the on-screen keyboard out of Russian, types key ids, and waits until
 * the results list becomes visible. open taps a channel's row so that its rows are inserted below
 * it, then returns the new tags. The tests check which channels a query finds and that a channel
 * row plays the channel. They also check that only past programmes of catchup channels take taps,
 * what the keyboard types, and how the adapter expands and collapses rows built by hand.
 */
package com.symelia.ott.menu

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.main.MainActivity
import com.symelia.ott.menu.television.SearchFragment
import com.symelia.ott.menu.television.adapters.SearchAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.utils.VerticalKeyboard
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @After
    fun close() = closeMain()

    /**
     * Taps each key view in order, and each tap idles the main looper, so every key is handled
     * before the next one.
     */
    private fun View.type(vararg keys: Int) = keys.forEach { findViewById<View>(it).tap() }

    /** Types on the search screen's keyboard (it starts in Russian) and returns the rows found. */
    private fun MainActivity.search(vararg keys: Int): RecyclerView {
        val search = openMenu().also { findViewById<View>(R.id.search).tap() }.content<SearchFragment>().requireView()
        // R.id.language is pressed first so that the Latin key ids that follow type English
        // letters.
        search.type(R.id.language, *keys)
        val results = search.findViewById<RecyclerView>(R.id.list)
        waitUntil("the results") { results.visibility == View.VISIBLE }
        return results
    }

    /** Opens a channel's results and returns all rows. */
    private fun RecyclerView.open(id: Int): List<Any?> {
        // Rows carry ChannelWrapper, Channel, TVProgramData or other values as tags; only wrapper
        // rows are matched here, by their channel id.
        tapRowOf(tags().first { (it as? SearchFragment.ChannelWrapper)?.channel?.id == id }!!)
        return tags()
    }

    @Test
    fun aNameOrATitleFindsAChannelWhoseRowPlaysIt() {
        val main = startMain()
        waitForEpg()
        // The EPG is awaited first because this query may also match programme titles, not only
        // channel names.
        val results = main.search(R.id.keyN, R.id.keyE, R.id.keyW, R.id.keyS)
        val found = results.tags().map { (it as SearchFragment.ChannelWrapper).channel.id }
        assertEquals(setOf(101, 103), found.toSet())
        val rows = results.open(103)
        // Every programme row of channel 103 is expected to be titled Sports News. The row tagged
        // with the Channel itself plays it and closes the menu.
        assertTrue(rows.filterIsInstance<SearchFragment.TVProgramData>().all { it.program.title == "Sports News" })
        results.tapRowOf(rows.first { it is Channel }!!)
        assertEquals(103, VideoPresenter.State.currentChannel.id)
        assertFalse(VideoPresenter.State.currentChannel.isCatchupEnabled)
        assertNull(main.menu)
    }

    @Test
    fun onlyPastProgrammesOfCatchupChannelsOfferCatchup() {
        val main = startMain()
        waitForEpg()
        val results = main.search(R.id.keyE)
        val programmes = results.open(102).filterIsInstance<SearchFragment.TVProgramData>()
        // Channel 102's programmes carry no click listener at all.
        assertTrue(programmes.none { results.rowOf(it).hasOnClickListeners() })
        // Filtered by channel because the rows of 102, opened above, are still in the list.
        val sport = results.open(103).filterIsInstance<SearchFragment.TVProgramData>().filter { it.channel.id == 103 }
        assertTrue(sport.filter { !it.program.isCompleted }.none { results.rowOf(it).hasOnClickListeners() })
        val past = sport.first { it.program.isCompleted }
        results.tapRowOf(past)
        // A past programme asks for confirmation first, and answerDialog presses the positive
        // button.
        answerDialog()
        assertEquals(past.program, VideoPresenter.State.currentChannel.catchupProgram)
        // The catchup URL ends with the programme's start and end times, joined by a colon after a
        // question mark.
        assertTrue(VideoPresenter.State.currentChannel.url.endsWith("?${past.program.timeStart}:${past.program.timeEnd}"))
    }

    @Test
    fun theKeyboardTypesRussianThenEnglishLettersAndDigitsAndDeletes() {
        val keyboard = VerticalKeyboard(RuntimeEnvironment.getApplication())
        val text = keyboard.findViewById<EditText>(R.id.editText)
        // Я is typed in Russian, then the switch gives Q, 7 and 0, so the text is ЯQ70. Delete
        // removes the 0, and switching back to Russian types Щ.
        keyboard.type(R.id.keyrJA, R.id.language, R.id.keyQ, R.id.key7, R.id.key0)
        assertEquals("ЯQ70", text.text.toString())
        keyboard.type(R.id.delete, R.id.language, R.id.keyrSHS)
        assertEquals("ЯQ7Щ", text.text.toString())
    }

    @Test
    fun channelsGivenOpenShowTheirRowsAndATapClosesOnlyItsOwn() {
        val app = RuntimeEnvironment.getApplication()
        val channels = listOf(Channel(1, "News", "", ""), Channel(2, "Sport", "", ""))
        // Both have programmes on the same day, so each has the same day header.
        val open = channels.map { SearchFragment.ChannelWrapper(it).apply { isExpanded = true; childrenList = listOf(SearchFragment.PlayWrapper(it), "01 March") } }
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); adapter = SearchAdapter(app, open, null) }
        assertEquals(listOf(open[0], channels[0], null, open[1], channels[1], null), list.tags())
        // Tapping row 0 collapses only the first wrapper and removes its two child rows, while the
        // second wrapper stays open.
        list.tapRow(0)
        assertEquals(listOf(open[0], open[1], channels[1], null), list.tags())
    }
}
