/*
 * Checks the favourites list under Robolectric: channels added through the menu's
 * add-to-favourites mode appear grouped by genre, and removing one updates the groups. The local
 * helpers reopen the favourites list before each read, because its rows change with each edit.
 */
package com.symelia.ott.menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.menu.television.ListFragment
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {

    @After
    fun close() = closeMain()

    @Test
    fun addedChannelsShowByGenreInTheFavouritesAndARemovedOneLeaves() {
        val main = startMain()
        val menu = main.openMenu()
        fun favourites(): RecyclerView {
            main.findViewById<View>(R.id.favoriteChannels).tap()
            return menu.content<ListFragment>().requireView().findViewById(R.id.mainList)
        }
        // Enters the add-to-favourites mode, in which tapping a channel row adds it or, if it is
        // already there, removes it.
        fun edit(vararg ids: Int) {
            val list = favourites()
            menu.requireView().findViewById<View>(R.id.addToFavorite).tap()
            ids.forEach { id -> list.tapRowOf(ResourceKeeper.generalPlaylist[0].first { it.id == id }) }
        }
        // Each group reads as its genre followed by its channel ids, such as All[101, 104].
        fun genres() = favourites().tags().map { "${(it as ChannelsList).genre}${it.map(Channel::id)}" }

        assertEquals(emptyList<String>(), genres())
        edit(104, 101)
        // An All group holds every favourite, plus one group per genre. Ids come in ascending
        // order whatever order they were tapped in.
        assertEquals(listOf("All[101, 104]", "News[101]", "Radio[104]"), genres())
        val list = favourites()
        // Row 1 is the News group. Tapping it shows its single channel.
        list.tapRow(1)
        assertEquals(listOf(101), list.tags().map { (it as Channel).id })
        edit(101)
        // Removing 101 leaves News empty, so that group is dropped.
        assertEquals(listOf("All[104]", "Radio[104]"), genres())
    }
}
