/*
 * Shows either a genre list or a grid mosaic of channel tiles and, when asked, refreshes one
 * visible tile picked at random. showGenresList and showMosaic toggle the genre list's visibility
 * and reuse their adapters after the first call. initMosaicView must run first, because
 * refreshMosaic reads the grid layout manager it creates. The random pick works off that manager's
 * visible range and keeps a short history, lastRefreshedItems, so the same tiles are not refreshed
 * back to back.
 */
package com.symelia.ott.menu.television

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.menu.television.adapters.GenresListAdapter
import com.symelia.ott.menu.television.adapters.MosaicAdapter
import com.symelia.ott.models.ChannelsList

class MosaicFragment : BaseMosaicFragment() {
    private var mosaicAdapter: MosaicAdapter? = null
    private var genresListAdapter: GenresListAdapter? = null
    private lateinit var mosaicLayoutManager: GridLayoutManager

    companion object {
        /**
         * Both flags go into the arguments Bundle under ListFragment's keys, so they are kept when
         * the system recreates the fragment.
         */
        fun newInstance(isFavoritePlaylist: Boolean, isNeedShowGenres: Boolean): MosaicFragment {
            val args = Bundle()
            args.putBoolean(ListFragment.KEY_PLAYLIST, isFavoritePlaylist)
            args.putBoolean(ListFragment.KEY_GENRES, isNeedShowGenres)

            val fragment = MosaicFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mosaic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMosaicView()
        initGenreList(requireView().findViewById(R.id.genreList))
    }

    override fun startRefreshing() {
        super.startRefreshing()
        // Scrolls the grid to the current channel's tile; with no adapter yet, the position falls
        // back to -1.
        requireView().findViewById<RecyclerView>(R.id.mosaicView).scrollToPosition(mosaicAdapter?.currentChannePosition ?: -1)
    }

    override fun refreshMosaic() {
        val lastPosition = mosaicLayoutManager.findLastVisibleItemPosition()
        // This is last minus first, one less than the number of tiles on screen: with tiles 0 to
        // 11 visible it is 11, and nextInt(12) below then spans all twelve.
        val visibleCount = lastPosition - mosaicLayoutManager.findFirstVisibleItemPosition()
        if (visibleCount > 0 || mosaicAdapter?.itemCount != 0) {
            // Pick a random visible item, avoiding the recently refreshed ones
            val newIndex = if (visibleCount >= 4) {
                var index: Int
                // Positions kept while the span was wider are cut to half the current span first.
                while (lastRefreshedItems.size > visibleCount / 2) lastRefreshedItems.removeAt(0)
                do {
                    // The history holds at most visibleCount / 2 positions out of visibleCount + 1
                    // candidates, so a free index always exists and this loop ends.
                    index = rnd.nextInt(visibleCount + 1) + mosaicLayoutManager.findFirstVisibleItemPosition()
                } while (lastRefreshedItems.contains(index))

                // The oldest entry is dropped before adding, so with visibleCount 11 the history
                // stays at five positions, oldest first.
                if (lastRefreshedItems.size >= visibleCount / 2) {
                    lastRefreshedItems.removeAt(0)
                }
                lastRefreshedItems.add(index)
                index
            } else {
                // Offset like the branch above, so the tile is one on screen; 0 before any layout.
                rnd.nextInt(visibleCount + 1) + mosaicLayoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
            }
            mosaicAdapter?.refreshItem(newIndex)
        }
    }

    override fun initMosaicView() {
        mosaicLayoutManager = GridLayoutManager(context, Config.Television.MOSAIC_COLUMNS_COUNT)
        // The layout manager is kept in a field for refreshMosaic, and change animations are then
        // turned off so a refreshed tile is rebound without DefaultItemAnimator's cross-fade.
        requireView().findViewById<RecyclerView>(R.id.mosaicView).layoutManager = mosaicLayoutManager
        (requireView().findViewById<RecyclerView>(R.id.mosaicView).itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
    }

    override fun showGenresList(playlist: List<ChannelsList>) {
        requireView().findViewById<RecyclerView>(R.id.genreList).visibility = View.VISIBLE
        // The adapter is built once, with this fragment passed to it; later calls only replace its
        // playlist.
        if (genresListAdapter == null) {
            genresListAdapter = GenresListAdapter(playlist, requireContext(), this)
        } else {
            genresListAdapter!!.playlist = playlist
        }
        requireView().findViewById<RecyclerView>(R.id.genreList).adapter = genresListAdapter
    }

    override fun showMosaic(channels: ChannelsList) {
        requireView().findViewById<RecyclerView>(R.id.genreList).visibility = View.GONE
        if (mosaicAdapter == null) {
            // Tile width comes from 92% of the screen width and is fixed when the adapter is first
            // built; later list changes keep that width.
            val width = (DeviceSettings.screenWidth * 0.92f).toInt()
            mosaicAdapter = MosaicAdapter(requireContext(), channels, width, this)
            requireView().findViewById<RecyclerView>(R.id.mosaicView).adapter = mosaicAdapter
        } else {
            mosaicAdapter!!.setChannelsListAndRefresh(channels)
        }
        requireView().findViewById<RecyclerView>(R.id.mosaicView).scrollToPosition(mosaicAdapter?.currentChannePosition ?: 0)
    }
}
