/*
 * Shows the cameras menu as one RecyclerView that holds either a list of groups or the channels of
 * one group. onCreate builds a CamerasPresenter from the genres argument, and onStart calls
 * initialize, which picks the list to show. Taps on either adapter come back through the two
 * listener methods and go to the presenter. The presenter then calls showGenresList or
 * showChannelsList, which swap the adapter on the same view. onStop calls prepareToDestroy, so
 * each stop and later start runs the presenter's setup again.
 */
package com.symelia.ott.menu.cameras

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.menu.television.adapters.ChannelsListAdapter
import com.symelia.ott.menu.television.adapters.GenresListAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.utils.log

open class CamerasFragment : BaseFragment(), ChannelsListAdapter.OnClickListener,
    GenresListAdapter.OnClickListener {

    companion object {
        val KEY_GENRES = "genres"

        /**
         * Stores the flag under KEY_GENRES, and onCreate reads it back, treating a missing value
         * as false.
         */
        fun newInstance(isNeedShowGenres: Boolean): Fragment {
            val fragment = CamerasFragment()
            val bundle = Bundle()
            bundle.putBoolean(KEY_GENRES, isNeedShowGenres)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Both adapters are kept between calls, so showing a list again can reattach an adapter
     * already built instead of making a new one.
     */
    private var channelsListAdapter: ChannelsListAdapter? = null
    private var genresListAdapter: GenresListAdapter? = null

    /**
     * Assigned in onCreate, so onStart and the listener callbacks can use it only after that has
     * run.
     */
    private lateinit var presenter: CamerasPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CamerasPresenter(this, arguments?.getBoolean(KEY_GENRES, false) ?: false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cameras, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.mainList).layoutManager =
            LinearLayoutManager(context)
        // Draws a divider below each row of the list
        requireView().findViewById<RecyclerView>(R.id.mainList).addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Reserves 2 pixels below every row for the divider, whatever height the
                    // drawable itself has.
                    outRect.bottom = 2
                }

                override fun onDraw(
                    c: Canvas,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // The divider spans the list's width inside its left and right padding.
                    val left = parent.paddingLeft
                    val right = parent.width - parent.paddingRight
                    val divider = ContextCompat.getDrawable(
                        context!!,
                        R.drawable.divider_channel_list
                    )

                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)

                        val params = child.layoutParams as RecyclerView.LayoutParams

                        // Each divider starts just under the child and its bottom margin: a child
                        // bottom of 100, a margin of 0 and a drawable 2 high give a band from 100
                        // to 102.
                        val top: Int = child.bottom + params.bottomMargin
                        // If the drawable is missing, the height falls back to zero and the
                        // null-safe calls draw nothing.
                        val bottom: Int = top + (divider?.intrinsicHeight ?: 0)

                        divider?.setBounds(left, top, right, bottom)
                        divider?.draw(c)
                    }
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the presenter chooses the list again each time the fragment
        // starts.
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

    fun showGenresList(playlist: MutableList<ChannelsList>) {

        // Built only once, from the first playlist passed in, so later calls reattach it and
        // ignore their new playlist.
        if (genresListAdapter == null) {
            genresListAdapter =
                GenresListAdapter(playlist, requireContext(), this)
        }
        requireView().findViewById<RecyclerView>(R.id.mainList).adapter = genresListAdapter
    }

    open fun showChannelsList(
        channels: ChannelsList
    ) {
        // A group other than the one shown builds a new adapter.
        if (channelsListAdapter?.channels !== channels) {
            // The check compares identity, so an equal but separate ChannelsList object still gets
            // a fresh adapter.
            channelsListAdapter =
                ChannelsListAdapter(channels, this, context)
        }
        requireView().findViewById<RecyclerView>(R.id.mainList).adapter = channelsListAdapter
        log("Position: ${channelsListAdapter!!.currentChannelPosition}")
        // Scrolls the adapter's current channel into view; the non-null assertions rely on the
        // adapter having just been set above.
        requireView().findViewById<RecyclerView>(R.id.mainList)
            .scrollToPosition(channelsListAdapter!!.currentChannelPosition)
    }
}
