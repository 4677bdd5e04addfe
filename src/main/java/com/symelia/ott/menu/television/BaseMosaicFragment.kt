/*
 * Abstract base for the mosaic TV screens. It builds a MosaicPresenter from two boolean fragment
 * arguments, forwards mosaic and genre clicks to it, and ties the presenter's initialize and
 * teardown to onStart and onStop. Subclasses supply the display through showMosaic,
 * showGenresList, refreshMosaic and initMosaicView, and may override startRefreshing and
 * stopRefreshing, using rnd and lastRefreshedItems as shared refresh state. initGenreList sets up
 * a genre list that is vertical by default and draws a divider beneath each visible row.
 */
package com.symelia.ott.menu.television

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.menu.television.adapters.GenresListAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import java.util.Random

abstract class BaseMosaicFragment : BaseFragment(), OnMosaicClickListener,
        GenresListAdapter.OnClickListener {

    lateinit var presenter: MosaicPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter is built here, before onStart first uses it; when an argument is absent it
        // defaults to false.
        presenter = MosaicPresenter(this,
                arguments?.getBoolean(KEY_PLAYLIST) ?: false,
                arguments?.getBoolean(KEY_GENRES) ?: false)
    }

    override fun onMosaicItemClick(channel: Channel) {
        presenter.onChannelSelected(channel)
    }

    /**
     * Does the same as onGenreSelected but is not part of the adapter's listener interface.
     */
    fun onClickGenre(channels: ChannelsList) {
        presenter.onGenreSelected(channels)
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        presenter.prepareToDestroy()
        super.onStop()
    }

    override fun onGenreSelected(channelsList: ChannelsList) {
        presenter.onGenreSelected(channelsList)
    }

    var rnd: Random = Random()
    /**
     * Emptied on every startRefreshing call; subclasses decide what fills it.
     */
    var lastRefreshedItems: ArrayList<Int> = ArrayList()

    open fun startRefreshing() {
        lastRefreshedItems.clear()
    }

    open fun stopRefreshing() {}

    abstract fun showMosaic(channels: ChannelsList)

    abstract fun showGenresList(playlist: List<ChannelsList>)

    abstract fun refreshMosaic()

    abstract fun initMosaicView()

    fun initGenreList(genreList: RecyclerView) {
        genreList.layoutManager = LinearLayoutManager(context)

        genreList.addItemDecoration(object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Reserves 2 pixels below every row, the gap that onDraw paints the divider into.
                outRect.bottom = 2
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight

                // Requires the fragment to be attached, because context!! throws otherwise; the
                // drawable is looked up again on every draw pass.
                val divider = context!!.let { ContextCompat.getDrawable(it, R.drawable.divider_channel_list) }

                val childCount = parent.childCount
                for (i in 0 until childCount) {
                    val child = parent.getChildAt(i)

                    val params = child.layoutParams as RecyclerView.LayoutParams

                    // Example: a child with bottom 100, bottom margin 0 and a divider of intrinsic
                    // height 2 gets a divider from 100 to 102, spanning the padded width; when the
                    // drawable is null, nothing is drawn.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + (divider?.intrinsicHeight ?: 0)

                    divider?.setBounds(left, top, right, bottom)
                    divider?.draw(c)
                }
            }
        })


    }


    companion object {
        /**
         * Argument keys read in onCreate to configure the presenter.
         */
        val KEY_PLAYLIST = "playlist"
        val KEY_GENRES = "genres"
    }

}
