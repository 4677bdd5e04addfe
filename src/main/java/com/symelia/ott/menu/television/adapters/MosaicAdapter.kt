/*
 * Shows a grid of channel tiles with live preview images that Picasso loads from a per-channel
 * URL, bypassing memory and disk caches. Tile size comes from the screen width: a fifth of it, at
 * 16:9. A loaded bitmap is stored on Channel.mosaicPreview, so rebinding shows it without another
 * request. refreshItem reloads one position and rebinds it. setChannelsListAndRefresh cancels
 * pending refreshes before swapping the list. Tile clicks pass the channel from the view tag to
 * the listener.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.base.BaseAdapter
import com.symelia.ott.menu.television.OnMosaicClickListener
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.VideoPresenter
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class MosaicAdapter(
        context: Context,
        channels: ChannelsList,
        screenWidth: Int,
        private val listener: OnMosaicClickListener?
) : BaseAdapter<MosaicAdapter.MosaicVH>(context), View.OnClickListener {

    private var channels: ChannelsList
    private val itemWidth: Int
    private val itemHeight: Int
    /**
     * Picasso holds targets weakly, so each position keeps its latest refresh target here until
     * the next refresh of that position.
     */
    private val refreshTargets = HashMap<Int, Target>()

    /**
     * The result is -1 when the channel held by VideoPresenter.State is not in this list.
     */
    val currentChannePosition: Int
        get() = channels.indexOf(VideoPresenter.State.currentChannel)

    init {
        this.channels = channels
        // A 1920 px wide screen gives tiles 384 px wide and 384 * 9 / 16 = 216 px high.
        itemWidth = screenWidth / 5
        itemHeight = itemWidth * 9 / 16
    }

    fun setChannelsListAndRefresh(channels: ChannelsList) {
        this.channels = channels
        // Only refreshItem tags its requests "mosaic", so this cancels pending refreshes. Loads
        // started in bind are untagged and keep running.
        Picasso.get().cancelTag("mosaic")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MosaicVH {
        val view = inflate(R.layout.item_mosaic, parent)
        return MosaicVH(view)
    }

    override fun onBindViewHolder(holder: MosaicVH, position: Int) {
        holder.bind(channels[position])
    }

    override fun onClick(v: View) {
        if (listener != null) listener.onMosaicItemClick(v.tag as Channel)
    }

    override fun getItemCount(): Int = channels.size


    /**
     * Radio channels have no preview and are skipped. noPlaceholder keeps the old image while
     * loading. On success the bitmap replaces mosaicPreview and notifyItemChanged rebinds the row,
     * which then shows it. On failure the old preview stays.
     */
    fun refreshItem(position: Int) {
        if (channels[position].isRadio) return
        val url = String.format(Config.Api.MOSAIC_ADDRESS, channels.get(position).id)
        Picasso.get().load(url).tag("mosaic")
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .noPlaceholder()
                .error(R.color.black)
                .resize(itemWidth, itemHeight)
                .into(object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // position is the value captured when the refresh was started.
                        channels.get(position).mosaicPreview = bitmap
                        notifyItemChanged(position)
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        //do nothing
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }.also { refreshTargets[position] = it })
    }

    inner class MosaicVH(var view: View) : BaseAdapter.BaseViewHolder(view) {

        /**
         * The holder keeps a strong reference to its current target, because Picasso holds targets
         * weakly. Each new load replaces it.
         */
        private lateinit var target: ImageTarget

        init {
            view.findViewById<TextView>(R.id.channelName).setTextSize(Settings.getScaledFontSize())
        }

        override fun bind(data: Any?) {
            if (data !is Channel) return
            val url = String.format(Config.Api.MOSAIC_ADDRESS, data.id)

            view.findViewById<TextView>(R.id.channelName).text = data.name

            // Only the height is forced to the tile size; the width comes from the layout.
            view.layoutParams.height = itemHeight

            // Radio channels show their icon and start no network request.
            if (data.isRadio) {
                view.findViewById<ImageView>(R.id.image).setImageBitmap(data.icon)
            } else if (data.mosaicPreview != null) {
                view.findViewById<ImageView>(R.id.image).setImageBitmap(data.mosaicPreview)
            } else {
                target = ImageTarget(view.findViewById<ImageView>(R.id.image), data)
                Picasso.get().load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .placeholder(R.color.black)
                        .error(R.color.black)
                        .resize(itemWidth, itemHeight)
                        .into(target)
            }
            // The image view's tag lets ImageTarget see whether the view was rebound to another
            // channel before its load finished.
            view.tag = data
            view.findViewById<ImageView>(R.id.image).tag = data
            view.setOnClickListener(this@MosaicAdapter)
        }

    }

    /**
     * Remembers the channel it loads for. The bitmap is stored on that channel even when the view
     * has moved on, so the next bind of that channel reuses it.
     */
    class ImageTarget(val imageView: ImageView?, var channel: Channel) : Target {

        /**
         * An existing preview is shown in place of the placeholder, so a reload does not blank the
         * tile.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            if (channel.mosaicPreview == null) imageView?.setImageDrawable(placeHolderDrawable) else imageView?.setImageBitmap(channel.mosaicPreview)
        }


        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // A view now bound to a radio channel keeps its icon.
            if (imageView != null && imageView.tag is Channel && (imageView.tag as Channel).isRadio) return
            // A view rebound to another channel keeps its own picture.
            if (imageView?.tag == channel) imageView?.setImageBitmap(bitmap)
            channel.mosaicPreview = bitmap
        }

        /**
         * The error drawable appears only when there is no earlier preview to fall back on.
         */
        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
            if (channel.mosaicPreview == null) imageView?.setImageDrawable(errorDrawable) else imageView?.setImageBitmap(channel.mosaicPreview)
        }
    }
}
