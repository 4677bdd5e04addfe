/*
 * Lists channel genres with one row per ChannelsList showing its genre. Every row shares the
 * adapter as its click listener and reports the ChannelsList stored in its tag.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.symelia.ott.R
import com.symelia.ott.base.BaseAdapter
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.settings.Settings

class GenresListAdapter(
        playlist: List<ChannelsList>,
        context: Context,
        var listener: OnClickListener?
) : BaseAdapter<GenresListAdapter.ViewHolder>(context), View.OnClickListener {

    /**
     * Starts empty; init then assigns the constructor argument through this setter, which also
     * notifies.
     */
    var playlist = listOf<ChannelsList>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        this.playlist = playlist
        // Ids are the positions themselves, so replacing the playlist keeps the same ids for the
        // same rows.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflate(R.layout.item_genre_list, parent)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(playlist[position])

    }

    override fun getItemCount(): Int = playlist.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onClick(v: View?) {
        // The tag is always set in bind before the row can be shown.
        if (v != null) listener?.onGenreSelected(v.tag as ChannelsList)
    }

    inner class ViewHolder(var view: View) : BaseAdapter.BaseViewHolder(view) {
        init {
            view.setOnClickListener(this@GenresListAdapter)
        }

        override fun bind(item: Any?) {
            if (item !is ChannelsList) return
            view.tag = item
            view.findViewById<TextView>(R.id.name).setTextSize(Settings.getScaledFontSize(1.3))
            view.findViewById<TextView>(R.id.name).text = item.genre
        }
    }

    interface OnClickListener {
        fun onGenreSelected(channelsList: ChannelsList)
    }
}
