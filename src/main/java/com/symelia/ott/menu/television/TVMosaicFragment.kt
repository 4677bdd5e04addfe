/*
 * Shows a TV channel mosaic: a five-column grid of preview images, one cell per channel, with an
 * optional genre list above it. showMosaic stores the channel list and must run before
 * startRefreshing, which builds every cell. refreshMosaic then reloads the preview of one randomly
 * chosen on-screen cell, and stopRefreshing empties the grid. Each cell carries its Channel as its
 * view tag, which both click handling and refreshing read back.
 */
package com.symelia.ott.menu.television

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.menu.television.adapters.GenresListAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.util.Locale

class TVMosaicFragment : BaseMosaicFragment(), View.OnClickListener {

  private var genresListAdapter: GenresListAdapter? = null
  private lateinit var channels: ChannelsList
  /**
   * Cell width is a fifth of 92% of the screen width, fixed when the fragment is constructed; for
   * a 1920-pixel screen, 1766 / 5 = 353.
   */
  private val itemWidth = (DeviceSettings.screenWidth * 0.92f).toInt() / 5
  /**
   * Keeps a 16:9 shape: 353 wide gives 353 * 9 / 16 = 198 high.
   */
  private val itemHeight = itemWidth * 9 / 16

  /**
   * Every cell built by startRefreshing, in channel order; visibleViews is rebuilt from it on each
   * refreshMosaic.
   */
  private val allViews = ArrayList<View>()
  private val visibleViews = ArrayList<View>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_mosaic_tv, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initMosaicView()
    initGenreList(requireView().findViewById(R.id.genreList))
  }

  /**
   * Only cells created by getItem carry a Channel tag, so other views using this listener are
   * ignored.
   */
  override fun onClick(v: View) {
    if (v.tag is Channel) {
      onMosaicItemClick(v.tag as Channel)
    }
  }



  override fun showGenresList(playlist: List<ChannelsList>) {
    requireView().findViewById<RecyclerView>(R.id.genreList).visibility = View.VISIBLE
    // The adapter is kept across calls and given the new playlist, then attached again.
    if (genresListAdapter == null){
      genresListAdapter = GenresListAdapter(playlist, requireContext(), this)
    } else {
      genresListAdapter?.playlist = playlist
    }
    requireView().findViewById<RecyclerView>(R.id.genreList).adapter = genresListAdapter
  }

  override fun initMosaicView(){
    requireView().findViewById<GridLayout>(R.id.gridView).orientation = GridLayout.HORIZONTAL
    requireView().findViewById<GridLayout>(R.id.gridView).columnCount = 5
    requireView().findViewById<GridLayout>(R.id.gridView).isFocusable = true
    requireView().findViewById<GridLayout>(R.id.gridView).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
  }

  override fun startRefreshing() {
    allViews.clear()

    val mosaicView = requireView().findViewById<GridLayout>(R.id.gridView)
    // Integer division plus one: 12 channels give 3 rows, and 10 channels also give 3, leaving one
    // empty row.
    mosaicView.rowCount = (channels.size / 5) + 1
    for (i in 0 until channels.size) {
      val item = getItem(i)
      allViews.add(item)
      requireView().findViewById<GridLayout>(R.id.gridView).addView(item)
      // Focusing the first cell gives remote navigation a starting point in the grid.
      if (i == 0){
        item.requestFocus()
      }
    }

    super.startRefreshing()
  }

  override fun refreshMosaic() {
    visibleViews.clear()
    for (view in allViews) {
      if (isViewVisible(view)){
        visibleViews.add(view)
      }
    }
    // Nothing is on screen, so no cell is refreshed this round.
    if (visibleViews.size == 0) return

    // with enough visible items, pick one that was not refreshed recently
    var index: Int
    if (visibleViews.size > 4) {
      // A history kept while more cells were visible is cut to half the cells now visible, so a
      // free index is always left for the loop below.
      while (lastRefreshedItems.size > visibleViews.size / 2) lastRefreshedItems.removeAt(0)
      do {
        index = rnd.nextInt(visibleViews.size)
      } while (lastRefreshedItems.contains(index))

      // With 6 visible cells up to 3 recent indices are remembered; the oldest is dropped before
      // the new one is added.
      if (lastRefreshedItems.size >= visibleViews.size / 2){
        lastRefreshedItems.removeAt(0)
      }
      lastRefreshedItems.add(index)
    } else {
      // With four or fewer visible cells no history is kept, so the same cell may be picked twice
      // in a row.
      index = rnd.nextInt(visibleViews.size)
    }

    val item = visibleViews[index]
    val channel = item.tag as Channel
    // Radio cells show a fixed icon rather than a downloaded preview, so this round refreshes
    // nothing and no other cell is picked.
    if (channel.isRadio){
      return
    }
    
    val url = String.format(Locale.getDefault(), Config.Api.MOSAIC_ADDRESS, channel.id)
    // Memory and disk caching are both bypassed so each request fetches a new frame; without a
    // placeholder the previous image stays until the new one arrives.
    Picasso.get()
      .load(url)
      .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
      .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
      .noPlaceholder()
      .resize(itemWidth, itemHeight)
      .into(item.findViewById<ImageView>(R.id.image))
  }

  override fun stopRefreshing() {
    // Clearing the lists and the grid lets the next startRefreshing build the cells afresh.
    super.stopRefreshing()
    visibleViews.clear()
    allViews.clear()
    requireView().findViewById<GridLayout>(R.id.gridView).removeAllViews()
  }

  override fun showMosaic(channels: ChannelsList) {
    requireView().findViewById<RecyclerView>(R.id.genreList).visibility = View.GONE
    // channels is lateinit, so startRefreshing or getItem before this call throws
    // UninitializedPropertyAccessException.
    this.channels = channels
  }

  private fun isViewVisible(view: View): Boolean {
    val scrollBounds = Rect()
    // getLocalVisibleRect overwrites the rectangle and returns true when any part of the view is
    // on screen; without a scrollView the cell counts as hidden.
    requireView().findViewById<ScrollView>(R.id.scrollView)?.getHitRect(scrollBounds) ?: return false
    return view.getLocalVisibleRect(scrollBounds)
  }

  private fun getItem(pos: Int) : View {
    val url = String.format(Locale.getDefault(), Config.Api.MOSAIC_ADDRESS, channels[pos].id)
    val itemView = LayoutInflater.from(requireContext())
      .inflate(R.layout.item_mosaic_tv, requireView().findViewById(R.id.gridView), false)
    itemView.layoutParams.width = itemWidth
    itemView.layoutParams.height = itemHeight
    itemView.tag = channels[pos]
    itemView.setOnClickListener(this)
    // The border drawable is shown only while the cell has focus, marking the remote's selection.
    itemView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
      override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
          itemView.findViewById<ImageView>(R.id.image).background =
            ResourcesCompat.getDrawable(resources, R.drawable.bg_mosaic_border, null)
        } else {
          itemView.findViewById<ImageView>(R.id.image).background = null
        }
      }
    })

    itemView.findViewById<TextView>(R.id.channelName).text = channels[pos].name
    itemView.findViewById<TextView>(R.id.channelName).textSize = Settings.getScaledFontSize()
    if (channels[pos].isRadio){
      itemView.findViewById<ImageView>(R.id.image).setImageBitmap(channels[pos].icon)
    }  else {
      // Black is shown while loading and on failure, so a cell whose preview never arrives stays
      // black.
      Picasso.get()
        .load(url)
        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
        .placeholder(R.color.black)
        .error(R.color.black)
        .resize(itemWidth, itemHeight)
        .into(itemView.findViewById<ImageView>(R.id.image))
    }
    return itemView
  }

  companion object {
    fun newInstance(
      isFavoritePlaylist: Boolean,
      isNeedShowGenres: Boolean
    ): TVMosaicFragment {
      val fragment = TVMosaicFragment()
      val bundle = Bundle()
      bundle.putBoolean(ListFragment.KEY_PLAYLIST, isFavoritePlaylist)
      bundle.putBoolean(ListFragment.KEY_GENRES, isNeedShowGenres)
      fragment.arguments = bundle
      return fragment
    }
  }

}
