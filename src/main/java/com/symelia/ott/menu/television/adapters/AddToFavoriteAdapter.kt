/*
 * Shows a ChannelsList as rows that each hold a channel name and, for a channel whose isFavorite
 * is set, a check icon. Tapping a row passes its channel to the listener and then redraws that
 * row. The holder puts the Channel into the row view's tag during bind. The adapter's onClick
 * reads the channel back from that tag, so a row must be bound before its click can be handled.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings
import kotlinx.android.synthetic.main.item_add_to_favorite_pl_list.view.*

class AddToFavoriteAdapter(
    var channelsList: ChannelsList,
    context: Context?,
    var listener: OnClickListener?
) : BaseAdapter<AddToFavoriteAdapter.FavoriteViewHolder>(context), View.OnClickListener {

    // Resolved once in init from R.color.divider; it stays 0 when no context or resources are
    // available.
    private val dividerColor: Int

    inner class FavoriteViewHolder(var view: View) : BaseViewHolder(view) {
        override fun bind(channel: Any?) {
            // Items that are not a Channel leave the row showing whatever it was bound to before.
            if (channel !is Channel) {
                return
            }
            // The tag is how onClick finds this row's channel.
            view.tag = channel
            // For example, a scaled font size of 10 gives 13.
            view.channelName.textSize = Settings.scaledFontSize * 1.3f
            view.channelName.text = channel.name
            view.divider.setBackgroundColor(dividerColor)
            if (channel.isFavorite) {
                view.icon.setImageBitmap(ResourceKeeper.getGuiIcon("favorite_check"))
                view.icon.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                view.icon.visibility = View.INVISIBLE
            }
        }

        init {
            // Every row shares one click handler, the adapter itself.
            this.view.setOnClickListener(this@AddToFavoriteAdapter)
        }
    }

    init {
        dividerColor = context?.resources?.let {
            ResourcesCompat.getColor(
                it, R.color.divider, null
            )
        } ?: 0
        // The ids are simply the row positions; see getItemId.
        setHasStableIds(true)
    }

    interface OnClickListener {
        fun onClickAddToFavorite(channel: Channel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToFavoriteAdapter.FavoriteViewHolder {
        val view: View = inflate(R.layout.item_add_to_favorite_pl_list, parent)
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddToFavoriteAdapter.FavoriteViewHolder, position: Int) {
        holder.bind(channelsList.get(position))
    }

    override fun getItemCount(): Int {
        return channelsList.size
    }

    override fun onClick(view: View) {
        // Relies on bind having stored a Channel in this view's tag.
        val channel = view.tag as Channel

        listener?.onClickAddToFavorite(channel)
        // Rebinds the row after the listener has run, so a change the listener makes to isFavorite
        // shows up in the icon.
        notifyItemChanged(channelsList.indexOf(channel))
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
