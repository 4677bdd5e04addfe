/*
 * Drives the television search screen: each text change from the vertical keyboard hides the
 * result list, shows a green indeterminate spinner and hands the query to SearchPresenter. The
 * presenter later calls back showAll with channels mapped to matching programs, or clearSearch for
 * an empty query. showAll turns that map into expandable channel rows whose children are a play
 * entry, day headers and program entries, and gives them to a new SearchAdapter. onStart and
 * onStop open and close the presenter's screen session, and row clicks go back to the presenter,
 * catch-up programs only after a confirmation dialog.
 */
package com.symelia.ott.menu.television

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.base.ExpandedAdapter
import com.symelia.ott.menu.television.adapters.SearchAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.TVProgram
import com.symelia.ott.utils.VerticalKeyboard
import com.symelia.ott.utils.setGone
import com.symelia.ott.utils.setVisible
import kotlinx.android.synthetic.main.fragment_search.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchFragment : BaseFragment(), VerticalKeyboard.KeyListener, SearchAdapter.OnClickProgramListElement {
    companion object {
        fun newInstance() = SearchFragment()
    }

    /**
     * Created with the fragment and tied to it for its whole life; it calls back showAll and
     * clearSearch on this fragment.
     */
    private val presenter = SearchPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list?.layoutManager = LinearLayoutManager(context)
        list?.itemAnimator = null

        progressBar?.indeterminateDrawable?.setColorFilter(getColor(R.color.format_green), PorterDuff.Mode.SRC_IN)

        keyboard?.setKeyListener(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        presenter.prepareToDestroy()
        super.onStop()
    }

    override fun onTextChanged(text: CharSequence?) {
        // Null text is ignored, but empty text still goes on, and the presenter answers it with
        // clearSearch.
        text?: return
        list.setGone()
        progressBar.isIndeterminate = true
        progressBar.setVisible()
        presenter.onSearchQueryChanged(text)
    }

    override fun onChannelSelected(channel: Channel) {
        presenter.onChannelSelected(channel)
    }

    override fun onOnlineProgramSelected(channel: Channel) {

    }

    override fun onCatchupProgramSelected(channel: Channel, program: TVProgram) {
        // Playback starts only from the dialog's play button; the cancel button has no action.
        showDialog(
                program.title,
                null,
                getString(R.string.play), { presenter.onCatchupProgramSelected(channel, program) },
                getString(R.string.cancel), null)
    }

    /**
     * A null map, which the presenter sends when a search was interrupted, leaves the screen as it
     * is, with the spinner still showing.
     */
    fun showAll(data: Map<Channel, List<TVProgram>>?) {
        data?:return
        val currentDate = Date()
        val programDate = Date()
        val dateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())

        val all = mutableListOf<ChannelWrapper>()
        data.keys.forEach {channel->
            all.add(ChannelWrapper(channel).also { channelWrapper ->
                val children = mutableListOf<Any>()
                children.add(PlayWrapper(channel))
                channelWrapper.childrenList = children

                // Channels matched only by name carry an empty list and so get just the play
                // entry.
                val programs = data[channel]!!
                if (!programs.isEmpty()) {
                    // timeStart is multiplied by 1000 to give milliseconds, so it is read as
                    // seconds; for example, programs starting on 3 March, 3 March and 4 March give
                    // the children play entry, "03 March", program, program, "04 March", program.
                    children.add(dateFormat.format(currentDate.apply { time = programs[0].timeStart * 1000 }))
                    children.add(TVProgramData(channel, programs[0]))
                    // A date header is inserted whenever the day changes between consecutive programs
                    (1 until programs.size).forEach {
                        if (dateFormat.format(currentDate.apply { time = programs[it-1].timeStart * 1000 }) != dateFormat.format(programDate.apply { time = programs[it].timeStart * 1000 })) {
                            children.add(dateFormat.format(programDate.apply { time = programs[it].timeStart * 1000 }))
                        }
                        children.add(TVProgramData(channel, programs[it]))
                    }

                }

            })
        }
        list.adapter = SearchAdapter(context, all, this)
        list.setVisible()
        progressBar.isIndeterminate = false
        progressBar.setGone()
    }

    fun clearSearch() {
        list.setGone()
        progressBar.isIndeterminate = false
        progressBar.setGone()
    }

    /**
     * Parent row of the expandable list; it starts collapsed, and its children are the play entry,
     * date strings and TVProgramData items built in showAll.
     */
    class ChannelWrapper(
            val channel: Channel
    ) : ExpandedAdapter.Parent {
        override var isExpanded: Boolean = false
        override var childrenList: List<Any> = mutableListOf()
    }

    class TVProgramData(
            val channel: Channel,
            val program: TVProgram
    )

    class PlayWrapper(
            val channel: Channel
    )
}
