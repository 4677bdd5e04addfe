/*
 * Lists channels sorted by number. Each row shows the number and name, the current EPG programme
 * with its progress, a logo or placeholder and a catch-up marker. The row of the channel that
 * VideoPresenter.State reports as current is highlighted. The adapter is its own Comparator: it
 * sorts the list in place in init, and again whenever setChannelsList supplies a new one. Clicks
 * go to the adapter, which reads the Channel from the tag set in bind and forwards it to the
 * listener. Holders can also start or stop the name's marquee after a delay.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.VideoPresenter
import kotlinx.android.synthetic.main.item_channels_list.view.*
import java.util.Collections
import java.util.Comparator

class ChannelsListAdapter(
    var channels: ChannelsList,
    var listener: OnClickListener?,
    context: Context?
) : BaseAdapter<ChannelsListAdapter.ChannelsListViewHolder>(context), Comparator<Channel>,
    View.OnClickListener {

    private var placeholder: Drawable? = null

    /**
     * Looked up on each read, so it follows changes to the current channel without any rebind.
     */
    val currentChannelPosition: Int
        get() = channels.indexOf(VideoPresenter.State.currentChannel)

    inner class ChannelsListViewHolder(var view: View) : BaseViewHolder(view) {
        // The last runnable posted by scrollChannelName, kept so the next call can cancel it.
        private var pendingSelection: Runnable? = null

        fun scrollChannelName(channelName: TextView, scroll: Boolean) {
            // On TV boxes the name only starts scrolling while the item still has focus
            val runnable: Runnable = object : Runnable {
                override fun run() {
                    if (!DeviceSettings.isTVBox || view.hasFocus()) {
                        channelName.isSelected = true
                    }
                }
            }
            // The name is selected after a 1000 ms delay, but deselected at once. A selection
            // still pending is dropped first, so it cannot come after a deselection.
            channelName.removeCallbacks(pendingSelection)
            pendingSelection = runnable
            if (scroll) {
                channelName.postDelayed(runnable, Config.Television.MARQUEE_DELAY)
            } else {
                channelName.isSelected = false
            }
        }

        override fun bind(channel: Any?) {
            if (channel !is Channel) {
                return
            }
            view.tag = channel
            // Set on every bind; the adapter is the one handler shared by all rows.
            view.setOnClickListener(this@ChannelsListAdapter)

            // For example, channel 7 shows "7. " in front of its name.
            view.channelNumber.text = "${channel.number}. "
            view.channelName.text = channel.name
            view.channelNumber.textSize = Settings.getScaledFontSize(1.3)
            view.channelName.textSize = Settings.getScaledFontSize(1.3)
            view.programmName.textSize = Settings.getScaledFontSize(1.0)

            // Both conditions are needed. Otherwise the title and progress are hidden but keep
            // their space.
            if (channel.hasEPG && channel.epg.currentTVProgram != null) {
                view.programmName.text = channel.epg.currentTVProgram?.title
                view.programmName.visibility = View.VISIBLE
                // Falls back to 0 when no current programme is returned on this second read.
                view.progress.progress = channel.epg.currentTVProgram?.elapsedTimeInPercent ?: 0
                view.progress.visibility = View.VISIBLE
            } else {
                view.programmName.visibility = View.INVISIBLE
                view.progress.visibility = View.INVISIBLE
            }

            if (channel.icon != null) {
                view.icon.setImageBitmap(channel.icon)
            } else {
                view.icon.setImageDrawable(placeholder)
            }
            if (channel.isCatchupable) {
                view.catchupIcon.visibility = View.VISIBLE
                view.catchupIcon.setImageBitmap(ResourceKeeper.getGuiIcon("catchup"))
            } else {
                view.catchupIcon.visibility = View.GONE
            }

            // The else branch resets background and colour, because a recycled holder may still
            // carry the highlight.
            if (channel == VideoPresenter.State.currentChannel) {
                view.background = getDrawable(R.drawable.bg_selected)
                view.channelName.setTextColor(getColor(R.color.text_selected))
            } else {
                view.background = getDrawable(R.drawable.bg_not_selected)
                view.channelName.setTextColor(getColor(R.color.white))
            }
        }
    }

    interface OnClickListener {
        fun onChannelSelected(channel: Channel)
    }

    override fun compare(c1: Channel, c2: Channel): Int {
        // Orders channels ascending by number; for example, 3 against 5 gives -1 and equal numbers
        // give 0.
        return if (c1.number > c2.number) 1 else if (c1.number < c2.number) -1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelsListAdapter.ChannelsListViewHolder {
        val view: View = inflate(R.layout.item_channels_list, parent)
        return ChannelsListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelsListAdapter.ChannelsListViewHolder, position: Int) {
        holder.bind(channels[position])
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    /**
     * The channel comes from the tag written in bind; without a listener the click does nothing.
     */
    override fun onClick(v: View) {
        if (listener != null) {
            listener?.onChannelSelected(v.tag as Channel)
        }
    }

    fun setChannelsList(channels: ChannelsList?) {
        if (channels != null) {
            this.channels = channels
            // Sorts the passed list itself, so the caller's list is reordered too.
            Collections.sort(this.channels, this)
        } else {
            // A null argument becomes a new empty ChannelsList, so getItemCount and bind never see
            // null.
            this.channels = ChannelsList("")
        }
        // Redraws everything, since both the contents and their order may have changed.
        notifyDataSetChanged()
    }

    /**
     * Ids equal positions, so after a reorder an id belongs to a different channel.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    init {
        // The list given to the constructor is sorted in place before the first bind.
        Collections.sort(channels, this)
        setHasStableIds(true)
        // Loaded once; bind shows it for channels that have no icon bitmap.
        placeholder = getDrawable(R.drawable.placeholder_rect)
    }
}
