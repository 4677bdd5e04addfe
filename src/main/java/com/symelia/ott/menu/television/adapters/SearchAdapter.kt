/*
 * Shows search results as a list that mixes channel headers, date labels, program entries and a
 * play row, and picks each row's kind from the item's class. getItemViewType maps an item to a
 * TYPE_ constant, and onCreateViewHolder inflates the layout for that constant. Each holder's bind
 * fills its views, and on clickable rows it also stores a tag and sends clicks to this adapter.
 * onClick reads that tag and passes channels and program data to the optional listener. All text
 * sizes derive from Settings.scaledFontSize.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.base.BaseAdapter.BaseViewHolder
import com.symelia.ott.base.ExpandedAdapter
import com.symelia.ott.menu.television.SearchFragment
import com.symelia.ott.models.Channel
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings

/**
 * The context is force-unwrapped, so passing null throws at construction. The listener may be
 * null, in which case a click does nothing beyond the base handling.
 */
class SearchAdapter(
        context: Context?,
        data: List<ExpandedAdapter.Parent>,
        private val listener: OnClickProgramListElement?
) : ExpandedAdapter<BaseViewHolder>(context!!, data) {

    /**
     * Each branch tests a distinct class. Any other item gets TYPE_UNKNOWN and is later drawn as
     * an empty stub row.
     */
    override fun getItemViewType(o: Any): Int {
        return when (o) {
            is SearchFragment.ChannelWrapper -> TYPE_CHANNEL
            is SearchFragment.TVProgramData -> TYPE_PROGRAM
            is SearchFragment.PlayWrapper -> TYPE_PLAY
            is String -> TYPE_DATE
            else -> TYPE_UNKNOWN
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            TYPE_CHANNEL -> ChannelViewHolder(inflate(R.layout.item_program_channel, container))
            TYPE_PROGRAM -> ProgramViewHolder(inflate(R.layout.item_program_list, container))
            TYPE_DATE -> DateViewHolder(inflate(R.layout.item_program_list_day, container))
            // Play rows reuse the day layout because both show a single text field, and
            // PlayViewHolder restyles it as a focusable row.
            TYPE_PLAY -> PlayViewHolder(inflate(R.layout.item_program_list_day, container))
            else -> StubViewHolder(inflate(R.layout.item_stub, container))
        }
    }

    /**
     * Dispatches on the tag that bind set on the clicked view. A Channel from a play row selects
     * that channel, and TVProgramData from a completed, catchup-capable program starts catchup.
     * Header rows tag a ChannelWrapper, which matches neither branch, so only the base call
     * handles them.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        val data = v?.tag
        if (data is Channel) {
            listener?.onChannelSelected(data)
        } else if (data is SearchFragment.TVProgramData) {
            listener?.onCatchupProgramSelected(data.channel, data.program)
        }
    }

    inner class DateViewHolder(view: View) : BaseViewHolder(view) {
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            // Date labels are drawn 10% larger than program rows, so a scaled size of 20 becomes
            // 22.
            text.textSize = Settings.scaledFontSize * 1.1f
        }

        override fun bind(data: Any?) {
            if (data is String) {
                text.text = data
            }
        }
    }

    inner class StubViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(data: Any?) {}
    }

    inner class ChannelViewHolder(view: View) : BaseViewHolder(view) {
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val arrow: ImageView = itemView.findViewById(R.id.arrow)

        init {
            // Channel names are 30% larger than program text, so a scaled size of 20 becomes 26.
            name.textSize = Settings.scaledFontSize * 1.3f
        }

        override fun bind(data: Any?) {
            if (data is SearchFragment.ChannelWrapper) {
                name.text = data.channel.name
                itemView.tag = data
                itemView.setOnClickListener(this@SearchAdapter)
                icon.setImageBitmap(data.channel.icon)
                // The arrow shows the wrapper's expanded state: it points down when expanded and
                // left otherwise.
                if (data.isExpanded)
                    arrow.setImageResource(R.drawable.ic_arrow_down)
                else
                    arrow.setImageResource(R.drawable.ic_arrow_left)
            }
        }
    }

    inner class PlayViewHolder(view: View) : BaseViewHolder(view) {

        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.textSize = Settings.scaledFontSize * 1.1f
            itemView.background = getDrawable(R.drawable.bg_not_selected)
            // The row is made focusable so key navigation can land on it, and it starts with the
            // unselected background.
            itemView.setFocusable(true)
        }

        override fun bind(data: Any?) {
            if (data is SearchFragment.PlayWrapper) {
                text.text = getString(R.string.play_channel)
                // The tag is the bare Channel, which onClick passes to onChannelSelected.
                itemView.tag = data.channel
                itemView.setOnClickListener(this@SearchAdapter)
            }
        }
    }

    inner class ProgramViewHolder(view: View) : BaseViewHolder(view) {

        private val name: TextView = itemView.findViewById(R.id.name)
        private val time: TextView = itemView.findViewById(R.id.time)

        init {
            time.textSize = Settings.scaledFontSize
            name.textSize = Settings.scaledFontSize

            if (DeviceSettings.isTVBox)
                // Program rows take focus only on TV boxes and stay non-focusable elsewhere.
                view.setFocusable(true)
        }

        override fun bind(data: Any?) {
            if (data is SearchFragment.TVProgramData) {
                itemView.tag = data
                name.text = data.program.title
                time.text = data.program.stringOfTimeStart

                // Highlight the program that is currently playing (catchup or live)
                if (data.channel.isCatchupEnabled && data.channel.catchupProgram == data.program
                        || !data.channel.isCatchupEnabled && data.channel.epg.currentTVProgram != null && data.channel.epg.currentTVProgram == data.program)
                    // While catchup is on, only catchupProgram is highlighted, even if another
                    // program is live. While it is off, the EPG's current program is highlighted,
                    // and a null current program highlights nothing.
                    itemView.background = getDrawable(R.drawable.bg_selected)
                else
                    itemView.background = getDrawable(R.drawable.bg_not_selected)

                // Only finished programs on catchup-capable channels are clickable and bold. The
                // else branch clears the listener and the typeface, so a holder bound again with a
                // different program does not keep them from an earlier bind.
                if (data.channel.isCatchupable && data.program.isCompleted) {
                    itemView.setOnClickListener(this@SearchAdapter)
                    name.setTypeface(null, Typeface.BOLD)
                    time.setTypeface(null, Typeface.BOLD)
                } else {
                    itemView.setOnClickListener(null)
                    name.setTypeface(null, Typeface.NORMAL)
                    time.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
    }

    interface OnClickProgramListElement {
        fun onOnlineProgramSelected(channel: Channel)

        fun onCatchupProgramSelected(channel: Channel, program: TVProgram)

        fun onChannelSelected(channel: Channel)
    }

    companion object {
        /**
         * TYPE_UNKNOWN sits outside the 0 to 3 range used by real rows, so it cannot collide with
         * them.
         */
        const val TYPE_UNKNOWN = 101
        const val TYPE_CHANNEL = 0
        const val TYPE_DATE = 1
        const val TYPE_PROGRAM = 2
        const val TYPE_PLAY = 3
    }
}
