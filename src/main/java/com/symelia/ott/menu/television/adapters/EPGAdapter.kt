/*
 * Shows one channel's program guide as a flat list that mixes day-header strings with TVProgram
 * rows. setList copies the channel's programs, trims them according to the channel's catchup
 * state, and then inserts a header wherever the formatted day changes. It runs once at
 * construction and again each time channel is reassigned. Row clicks all go to the adapter's
 * onClick, which reads the program from the view tag and reports either a catchup choice or a
 * return to live. currentProgramPosition looks the highlighted program up in the same mixed list.
 */
package com.symelia.ott.menu.television.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.base.BaseAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class EPGAdapter(
        context: Context,
        channel: Channel,
        var listener: OnClickProgramListElement?
) : BaseAdapter<BaseAdapter.BaseViewHolder>(context), View.OnClickListener {

    /**
     * The setter rebuilds the list before notifying, so the RecyclerView reads counts and types
     * from the new data. Reassigning the same channel still rebuilds.
     */
    var channel: Channel = channel
        set(value) {
            field = value
            setList()
            notifyDataSetChanged()
        }
    /**
     * Holds String headers and TVProgram items. The init block fills it before any adapter
     * callback can read it.
     */
    private lateinit var list: ArrayList<Any>

    /**
     * The index counts header rows too. For example, in ["12 May", p1, p2, "13 May", p3] the
     * program p3 is at 4. The result is -1 when the reference program is null or was trimmed away.
     */
    val currentProgramPosition: Int
        get() {
            var pos = -1

            // This reference program matches the one the element holder highlights: the catchup
            // program while catchup is on, otherwise the guide's current program.
            if (channel.isCatchupable && channel.isCatchupEnabled) {
                if (channel.catchupProgram != null) pos = list.indexOf(channel.catchupProgram!!)
            } else {
                if (channel.epg.currentTVProgram != null) pos = list.indexOf(channel.epg.currentTVProgram!!)
            }
            return pos
        }

    init {
        setList()
    }

    // Builds the item list: a day header string before the first program of each day, followed by the programs
    private fun setList() {
        // The copy lets trim remove entries without touching channel.epg.tvPrograms.
        val list = ArrayList<TVProgram>()
        list.addAll(channel.epg.tvPrograms)
        // Trimming runs before headers are built, so a day header appears only for days that still
        // hold programs. With no program left the list stays empty.
        trim(list)

        this.list = ArrayList()
        if (list.isEmpty()) return

        // The two Date objects are reused for every program. timeStart is in seconds, shifted by
        // Settings.timeOffset and multiplied by 1000 to get milliseconds; timeStart 100000 with
        // offset 0 gives 100000000 ms.
        val lastItemDate: Date = Date()
        val date: Date = Date()
        // Days are compared by their formatted "dd MMMM" text, so the header text and the
        // day-change test always agree.
        val dateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())
        date.time = (list[0].timeStart - Settings.timeOffset) * 1000L

        this.list.add(dateFormat.format(date))
        this.list.add(list[0])
        // Each program is compared with the one before it. A program at 23:30 followed by one at
        // 00:15 gets a header for the new day between them.
        for (i in 1 until list.size) {
            date.time = (list[i].timeStart - Settings.timeOffset) * 1000L
            lastItemDate.time = (list[i - 1].timeStart - Settings.timeOffset) * 1000L

            if (dateFormat.format(date) != dateFormat.format(lastItemDate))
                this.list.add(dateFormat.format(date))
            this.list.add(list[i])
        }
    }

    /**
     * View type 1 inflates a program row, and any other type inflates a day header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = when (viewType) {
        TYPE_PROGRAM_ELEMENT -> {
            val view = inflate(R.layout.item_program_list, parent)
            ElementViewHolder(view)
        }
        else -> {
            val view = inflate(R.layout.item_program_list_day, parent)
            DayViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size


    /**
     * The type comes from the element's class, so a header string can never be bound to a program
     * holder.
     */
    override fun getItemViewType(position: Int): Int = if (list[position] is TVProgram) TYPE_PROGRAM_ELEMENT else TYPE_DAY

    /**
     * Only catchup channels react. A completed program starts catchup with the program taken from
     * the tag set in bind, and any other clickable program goes back online. Nothing happens while
     * listener is null.
     */
    override fun onClick(v: View) {
        if (channel.isCatchupable && v.tag is TVProgram && listener != null) {
            if ((v.tag as TVProgram).isCompleted) listener?.onCatchupProgramSelected(v.tag as TVProgram) else listener?.onOnlineProgramSelected()
        }
    }

    // Without catchup only upcoming programs are kept; with catchup enabled only completed ones
    // and the current one, which leads back to the live stream
    private fun trim(programs: MutableList<TVProgram>) {
        // Both loops run backwards so that removeAt does not shift entries not yet visited. A
        // catchupable channel with catchup disabled keeps every program.
        if (!channel.isCatchupable) {
            var i = programs.size
            while (--i >= 0) {
                if (programs[i].isCompleted) {
                    programs.removeAt(i)
                }
            }
        } else if (channel.isCatchupEnabled) {
            var i = programs.size
            while (--i >= 0) {
                if (!programs[i].isCompleted && !programs[i].isCurrent) {
                    programs.removeAt(i)
                }
            }
        }
    }

    /**
     * Binds only String items; anything else leaves the previous text in place.
     */
    inner class DayViewHolder(val view: View) : BaseViewHolder(view) {

        override fun bind(data: Any?) {
            if (data is String) {
                view.findViewById<TextView>(R.id.text).setTextSize(Settings.getScaledFontSize(1.1))
                view.findViewById<TextView>(R.id.text).text = data
            }
        }
    }

    inner class ElementViewHolder(val view: View) : BaseViewHolder(view) {

        init {
            // Only on TV box devices are rows made focusable, so they can take focus.
            if (DeviceSettings.isTVBox) view.isFocusable = true
        }

        override fun bind(data: Any?) {
            if (data !is TVProgram) return
            // onClick reads the program back from this tag.
            itemView.tag = data

            view.findViewById<TextView>(R.id.time).setTextSize(Settings.getScaledFontSize())
            view.findViewById<TextView>(R.id.name).setTextSize(Settings.getScaledFontSize())

            val program = data

            view.findViewById<TextView>(R.id.name).text = program.title
            view.findViewById<TextView>(R.id.time).text = program.stringOfTimeStart

            // Both branches set a background, so a recycled row never keeps the highlight of
            // another program.
            if ((channel.isCatchupEnabled && channel.catchupProgram == data) ||
                    (!channel.isCatchupEnabled &&
                            channel.epg.currentTVProgram != null &&
                            channel.epg.currentTVProgram == data)) {
                view.background = getDrawable(R.drawable.bg_selected)
            } else {
                view.background = getDrawable(R.drawable.bg_not_selected)
            }

            // Both branches set the listener and the typeface, because recycled holders would
            // otherwise keep the bold style or click handler of a previous program. The current
            // program of a catchup channel is clickable too: it returns to the live stream.
            if (channel.isCatchupable && program.isCompleted) {
                view.setOnClickListener(this@EPGAdapter)
                view.findViewById<TextView>(R.id.time).setTypeface(view.findViewById<TextView>(R.id.name).typeface, Typeface.BOLD)
                view.findViewById<TextView>(R.id.name).setTypeface(view.findViewById<TextView>(R.id.name).typeface, Typeface.BOLD)
            } else {
                view.setOnClickListener(if (channel.isCatchupable && program.isCurrent) this@EPGAdapter else null)
                view.findViewById<TextView>(R.id.time).setTypeface(view.findViewById<TextView>(R.id.name).typeface, Typeface.NORMAL)
                view.findViewById<TextView>(R.id.name).setTypeface(view.findViewById<TextView>(R.id.name).typeface, Typeface.NORMAL)
            }
        }
    }

    /**
     * Implemented by the screen that hosts the guide to receive program selections.
     */
    interface OnClickProgramListElement {

        fun onCatchupProgramSelected(program: TVProgram)

        fun onOnlineProgramSelected()
    }

    /**
     * These values must stay distinct, because onCreateViewHolder picks the layout by them.
     */
    companion object {
        const val TYPE_PROGRAM_ELEMENT = 1
        const val TYPE_DAY = 0
    }

}
