/*
 * Controls overlay for live channels, showing the channel's number, name and icon, its current and
 * next EPG programs, a progress bar and a quality icon. prepareToShow fills the fixed channel
 * details and hides the EPG views. refresh then shows the EPG views, and it is called on every
 * presenter timer tick. Clicks on the quality icon or a program line are passed back to the
 * presenter. Streams that are not a Channel are ignored by both prepareToShow and refresh.
 */
package com.symelia.ott.video.controls

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.models.Channel
import com.symelia.ott.models.Film
import com.symelia.ott.models.VideoStream
import com.symelia.ott.settings.Settings
import kotlinx.android.synthetic.main.fragment_controls_stream.*

class StreamControlsFragment : BaseControlsFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_controls_stream, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
    }

    override fun onClick(v: View) {
        if (v == qualityIcon) {
            presenter.showSelectQualityDialog()
        }

        if (v == currentProgram || v == nextProgram) {
            presenter.showEPG()
        }
    }

    override fun prepareToShow(channel: VideoStream) {
        if (channel !is Channel) return

        //start animation of selection focus
        channelName.isSelected = false
        // Turning selection off and back on after MARQUEE_DELAY restarts the channel name's
        // marquee scroll. The safe call covers the case where the view is gone by the time the
        // delay runs.
        channelName.postDelayed({
            this@StreamControlsFragment.channelName?.isSelected = true
        }, Config.Television.MARQUEE_DELAY)

        val ch = channel
        // Channel number 5 is shown as "5. ".
        channelNumber.text = ch.number.toString() + ". "
        channelName.text = channel.name
        channelIcon.setImageBitmap(ch.icon)

        // These views stay hidden until refresh finds a current EPG program.
        progress.visibility = View.GONE
        currentProgram.visibility = View.GONE
        nextProgram.visibility = View.GONE

        refresh(channel)
    }

    override fun refresh(channel: VideoStream) {
        if (channel !is Channel) return

        val ch = channel

        // Without EPG or a current program, nothing changes, so the views hidden in prepareToShow
        // stay hidden.
        if (ch.hasEPG && ch.epg.currentTVProgram != null) {
            // The null checks cover timer-driven refreshes that arrive while the layout's views
            // are unavailable.
            if (progress != null)
                progress!!.visibility = View.VISIBLE

            if (this@StreamControlsFragment.currentProgram != null)
                this@StreamControlsFragment.currentProgram!!.visibility = View.VISIBLE

            // This local shadows the synthetic currentProgram view, which is why the view is
            // reached through the this@ qualifier.
            val currentProgram = ch.epg.currentTVProgram!!

            // Produces the program's start time string, a space, then its title.
            var curTime = currentProgram.stringOfTimeStart + " "
            curTime += currentProgram.title

            if (this@StreamControlsFragment.currentProgram != null)
                this@StreamControlsFragment.currentProgram!!.text = curTime

            val nextProgramTV = ch.epg.nextTVProgram
            if (nextProgramTV != null) {
                val nextTime = nextProgramTV.stringOfTimeStart + " " + nextProgramTV.title + ""

                if (nextProgram != null) {
                    nextProgram!!.visibility = View.VISIBLE
                }

                if (nextProgram != null) {
                    nextProgram!!.text = nextTime
                }
            } else {
                // Hides the next-program line when the EPG has no next program, even if an earlier
                // refresh showed it.
                nextProgram?.visibility = View.GONE
            }

            if (progress != null)
                // A percentage, which fits the max of 100 set in initializeViews.
                progress!!.progress = currentProgram.elapsedTimeInPercent
        }
    }

    override fun setQualityIcon(bitmap: Bitmap?) {
        if (qualityIcon != null) {
            qualityIcon.setImageBitmap(bitmap)
        }
    }

    private fun initializeViews() {
        // The channel name and number are drawn at twice the scaled font size used for the program
        // lines.
        channelName.textSize = Settings.scaledFontSize * 2f
        channelNumber.textSize = Settings.scaledFontSize * 2f
        currentProgram.textSize = Settings.scaledFontSize
        nextProgram.textSize = Settings.scaledFontSize
        currentProgram.setOnClickListener(this)
        nextProgram.setOnClickListener(this)
        qualityIcon.setOnClickListener(this)
        progress.max = 100
    }

    private fun showEPG() {
        presenter.showEPG()
    }

    override fun showFilmEpisodesSelectionDialog(film: Film) {

    }
}
