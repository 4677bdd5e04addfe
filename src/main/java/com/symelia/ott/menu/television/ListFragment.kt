/*
 * Runs the television menu screen. One RecyclerView, mainList, switches between a genres list, a
 * channel list and a list for marking favorites, and a second list, additionalList, shows a
 * channel's program guide. Every click from the adapters and the favorite button goes to a
 * ListPresenter built in onCreate from the two boolean arguments. The presenter calls back into
 * showGenresList, showChannelsList, showEpg and hideEpg. It is initialized in onStart and torn
 * down in onStop, so the lists are filled again each time the fragment starts.
 */
package com.symelia.ott.menu.television

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.menu.television.adapters.AddToFavoriteAdapter
import com.symelia.ott.menu.television.adapters.ChannelsListAdapter
import com.symelia.ott.menu.television.adapters.EPGAdapter
import com.symelia.ott.menu.television.adapters.GenresListAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.isVisible
import com.symelia.ott.utils.log
import com.symelia.ott.utils.setGone
import kotlinx.android.synthetic.main.fragment_channels_list.view.*

open class ListFragment :
    BaseFragment(), 
    ChannelsListAdapter.OnClickListener,
    GenresListAdapter.OnClickListener,
    View.OnClickListener,
    AddToFavoriteAdapter.OnClickListener,
    EPGAdapter.OnClickProgramListElement {

    // Keys of the argument Bundle. newInstance writes both, and onCreate reads them back as false
    // when arguments are missing.
    companion object {
        val KEY_PLAYLIST = "playlist"
        val KEY_GENRES = "genres"

        /**
         * isFavoritePlaylist makes the presenter use the favorites playlist and shows the
         * add-to-favorite button. isNeedShowGenres makes the presenter open on the genres list
         * instead of the channel list.
         */
        fun newInstance(isFavoritePlaylist: Boolean, isNeedShowGenres: Boolean): ListFragment {
            val fragment = ListFragment()
            val arguments = Bundle()
            arguments.putBoolean(KEY_PLAYLIST, isFavoritePlaylist)
            arguments.putBoolean(KEY_GENRES, isNeedShowGenres)
            fragment.arguments = arguments
            return fragment
        }
    }

    // Set in onCreate, before onViewCreated reads isFavoritePlaylist from it.
    private lateinit var presenter: ListPresenter
    // Adapters live in fields, not in the view, so they outlive a recreated view and are attached
    // again to the new lists. Each stays null until its list is first shown.
    private var channelsListAdapter: ChannelsListAdapter? = null
    private var genresListAdapter: GenresListAdapter? = null
    private var programAdapter: EPGAdapter? = null

    // ListPresenter reads this so a second click on the playing channel closes the menu rather
    // than reopening the guide. It uses view!!, so it throws when the fragment has no view.
    val isEpgShowing: Boolean get() = view!!.additionalList.visibility == View.VISIBLE
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // With no arguments both flags are false: the general playlist, opened on the channel
        // list.
        presenter = ListPresenter(
            this,
            arguments?.getBoolean(KEY_PLAYLIST) ?: false,
            arguments?.getBoolean(KEY_GENRES) ?: false
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channels_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initMainList()

        // The button text is 1.2 times the scaled font size from Settings, while the info label
        // uses that size unchanged.
        requireView().addToFavorite.textSize = Settings.scaledFontSize * 1.2f
        requireView().addToFavorite.setOnClickListener(this)
        if (presenter.isFavoritePlaylist) {
            requireView().addToFavorite.visibility = View.VISIBLE
        } else {
            requireView().addToFavorite.visibility = View.GONE
        }

        requireView().info.textSize = Settings.scaledFontSize
        // additionalList only gets its layout manager here; showEpg sets its adapter later.
        requireView().additionalList.layoutManager = LinearLayoutManager(context)
    }

    override fun onStart() {
        super.onStart()
        
        // Each start posts the open screen state and refills the list. prepareToDestroy in onStop
        // undoes this before the base class stops.
        presenter.initialize()
    }

    override fun onStop() {
        presenter.prepareToDestroy()
        
        super.onStop()
    }

    override fun onGenreSelected(channelsList: ChannelsList) {
        presenter.onGenreSelected(channelsList)
    }

    override fun onChannelSelected(channel: Channel) {
        presenter.onChannelSelected(channel)
    }

    override fun onOnlineProgramSelected() {
        presenter.onOnlineProgramSelected()
    }

    // Only the add-to-favorite button is handled. Clicking it swaps the main list for the
    // favorites editor and hides the button.
    override fun onClick(v: View?) {
        when (v) {
            requireView().addToFavorite -> {
                showAddToFavoriteList()
                v?.setGone()
            }
        }
    }

    override fun onClickAddToFavorite(channel: Channel) {
        presenter.onChangeFavorite(channel)
    }

    // Catch-up programs need a confirmation first. Only the positive action reaches the presenter,
    // and cancel does nothing.
    override fun onCatchupProgramSelected(program: TVProgram) {
        showDialog(
            title = program.title,
            description = null,
            positiveTitle = getString(R.string.play),
            positiveAction = {
                presenter.onCatchupProgramSelected(program)
            },
            negativeTitle = getString(R.string.cancel),
            negativeAction = null
        )
    }

    fun showGenresList(playlist: List<ChannelsList>) {
        // The adapter is built again only for a playlist other than the one it shows.
        if (genresListAdapter?.playlist !== playlist) {
            genresListAdapter = GenresListAdapter(playlist, requireContext(), this)
        }
        requireView().mainList.adapter = genresListAdapter
    }

    open fun showChannelsList(channels: ChannelsList) {
        // The add-to-favorite button is hidden whenever channels are shown, for example after a
        // genre is picked.
        requireView().addToFavorite?.setGone()

        // Same as the genres adapter: a list other than the one shown builds a new adapter.
        // Later calls with the same list reattach it and scroll to its current channel.
        if (channelsListAdapter?.channels !== channels) {
            channelsListAdapter = ChannelsListAdapter(channels, this, context)
        }
        requireView().mainList.adapter = channelsListAdapter

        log("Position: ${channelsListAdapter!!.currentChannelPosition}")

        // currentChannelPosition comes from the adapter, so the list opens on the channel that
        // adapter marks as current.
        requireView().mainList.scrollToPosition(channelsListAdapter!!.currentChannelPosition)
    }

    private fun initMainList() {
        requireView().mainList.layoutManager = LinearLayoutManager(context)
        // Each row gets 2 pixels of bottom offset, and onDraw paints the divider drawable into
        // that gap under each row. For example, a child with bottom 100, no margin and a drawable
        // 2 pixels tall gets a divider from 100 to 102, spanning the list width minus its padding.
        requireView().mainList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.bottom = 2
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val dividerLeft = parent.paddingLeft
                val dividerRight = parent.width - parent.paddingRight

                val divider = ContextCompat.getDrawable(context!!, R.drawable.divider_channel_list)

                // Only attached children are visited, so dividers are drawn for visible rows
                // alone.
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    val params = child.layoutParams as RecyclerView.LayoutParams

                    val dividerTop = child.bottom + params.bottomMargin
                    // If the drawable is missing, its height counts as 0 and nothing is drawn.
                    val dividerBottom = dividerTop + (divider?.intrinsicHeight ?: 0)

                    divider?.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                    divider?.draw(c)
                }
            }
        })
    }

    // Always lists the first entry of the general playlist, whatever genre is selected. The
    // adapter is not cached, so each click builds a new one.
    private fun showAddToFavoriteList() {
        requireView().mainList.adapter =
                AddToFavoriteAdapter(
                    ResourceKeeper.generalPlaylist[0],
                    context,
                    this
                )
    }

    // Hides the guide and the channel name label together, undoing showEpg.
    fun hideEpg() {
        requireView().additionalList.visibility = View.GONE
        requireView().info.visibility = View.GONE
    }

    fun showEpg(channel: Channel) {
        requireView().additionalList.visibility = View.VISIBLE

        // The EPG adapter is created on the first show. Later shows only swap its channel; it is
        // attached each time, as the list may be a new view.
        if (programAdapter == null) {
            programAdapter = EPGAdapter(requireContext(), channel, this)
        } else {
            programAdapter?.channel = channel
        }
        requireView().additionalList.adapter = programAdapter

        // Scrolls to the adapter's current program, or to the top when the adapter is null.
        requireView().additionalList.scrollToPosition(
            programAdapter?.currentProgramPosition ?: 0
        )

        // The info label shows the name of the channel whose guide is open.
        requireView().info.visibility = View.VISIBLE
        requireView().info.text = channel.name
    }
    
}
