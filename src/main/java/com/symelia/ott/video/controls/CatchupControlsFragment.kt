/*
 * Shows controls for catch-up TV: channel icon, channel name, program title, elapsed and total
 * time, and a seek bar. Clicks go through onClick to the presenter's play, pause and resume calls,
 * to an exit dialog, to the quality dialog or to the EPG. prepareToShow sets up labels and seek
 * behaviour once per stream, and refresh then keeps the bar and times current. The seek bar either
 * moves the player or, when the channel carries an allowSwipping message, shows that message when
 * the thumb is released. All time labels go through one shared Date and a UTC formatter.
 */
package com.symelia.ott.video.controls

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.models.Channel
import com.symelia.ott.models.Film
import com.symelia.ott.models.TVProgram
import com.symelia.ott.models.VideoStream
import com.symelia.ott.settings.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class CatchupControlsFragment : BaseControlsFragment(), View.OnClickListener {

    /**
     * Reused and mutated by every timestampToString call, so no Date is built per refresh.
     */
    private val date: Date = Date()
    private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    init {
        // Using UTC makes a millisecond count print as elapsed time, not the device's wall-clock
        // time. For example, 3,725,000 ms prints as 01:02:05 in any zone. HH only goes up to 23,
        // so 90,000,000 ms (25 h) prints as 01:00:00.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_controls_catchup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
    }

    override fun onClick(v: View) {
        // Any click restarts the hide timer first, so the controls stay visible while the user
        // works with them.
        presenter.initHideTimer()

        // The clicked view is matched by identity against fresh lookups, tested in this order.
        if (v == requireView().findViewById<View>(R.id.playPause)) {
            // The stopped state is tested before the paused state: a stopped player needs play()
            // and a paused one needs resume(). Any other state counts as playing and gets paused.
            // The icon always shows the action the next press will take.
            if (presenter.isPlayerStopped) {
                presenter.play()
                requireView().findViewById<ImageView>(R.id.playPause).setImageBitmap(ResourceKeeper.getGuiIcon("pause"))
            } else if (presenter.isPlayerPaused) {
                presenter.resume()
                requireView().findViewById<ImageView>(R.id.playPause).setImageBitmap(ResourceKeeper.getGuiIcon("pause"))
            } else {
                presenter.pause()
                requireView().findViewById<ImageView>(R.id.playPause).setImageBitmap(ResourceKeeper.getGuiIcon("play"))
            }
        } else if (v == requireView().findViewById<View>(R.id.close)) {
            showDialogExitFromCatchUp()
        } else if (v == requireView().findViewById<View>(R.id.quality)) {
            presenter.showSelectQualityDialog()
        } else if (v == requireView().findViewById<View>(R.id.channelName) || v == requireView().findViewById<View>(R.id.programName)) {
            presenter.showEPG()
        }
    }

    override fun prepareToShow(stream: VideoStream) {
        // Streams that are not a Channel are ignored, and nothing in the view changes.
        val channel: Channel = stream as? Channel ?: return

        val program: TVProgram? = channel.catchupProgram

        // Lookups here are nullable, so a layout that lacks a given view just skips that step.
        val channelIcon: ImageView? = requireView().findViewById(R.id.channelIcon)
        if (channelIcon != null) {
            channelIcon.setImageBitmap(channel.icon)
        }

        val channelNameTextView: TextView? = requireView().findViewById(R.id.channelName)
        if (channelNameTextView != null) {
            channelNameTextView.text = channel.name
        }

        // A TextView must be selected to run a marquee. Selection is set one second after the name
        // is assigned, unless the controls' view is gone by then.
        channelNameTextView?.postDelayed({
            val delayedChannelName: TextView? = view?.findViewById(R.id.channelName)
            if (delayedChannelName != null) {
                delayedChannelName.isSelected = true
            }
        }, Config.Television.MARQUEE_DELAY)

        val programNameTextView: TextView? = requireView().findViewById(R.id.programName)
        if (programNameTextView != null) {
            // With no catch-up program, the title is set to null and the label shows empty.
            programNameTextView.text = program?.title
        }

        val durationTextView: TextView? = requireView().findViewById(R.id.duration)
        if (durationTextView != null) {
            durationTextView.text = timestampToString(presenter.duration)
        }

        val currentTimeTextView: TextView? = requireView().findViewById(R.id.currentTime)
        if (currentTimeTextView != null) {
            currentTimeTextView.text = timestampToString(presenter.currentPosition)
        }

        // A duration of zero or less leaves the bar disabled, so nothing can be dragged before the
        // length is known.
        if (presenter.duration > 0) {
            val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar != null) {
                // The bar works in whole seconds. For example, a duration of 5,400,500 ms gives
                // max 5400, matching the per-second progress set in refresh.
                progressBar.max = (presenter.duration / 1000).toInt()
            }
            val progressBar2: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar2 != null) {
                progressBar2.isEnabled = true
            }
        } else {
            val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar != null) {
                progressBar.isEnabled = false
            }
        }
        val allowSwipping: String? = channel.allowSwipping
        // Besides a real null, the literal text "null" (even with spaces around it) also means no
        // message, so such channels fall through to normal seeking.
        if (allowSwipping != null && allowSwipping.trim() != "null") {
            // Subclasses get the message through tvSwipping before the listener is installed.
            tvSwipping(channel.allowSwipping!!)
            val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar != null) {
                // This listener never moves the player. Dragging only moves the thumb, and on
                // release the user sees the message read from the channel at that moment.
                progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        showDialogSwipping(channel.allowSwipping!!)
                    }
                })
            }
        } else {
            // With no message, drags seek the player.
            initProgressView()
        }
    }

    /**
     * Catch-up controls have no episode selection, so this does nothing.
     */
    override fun showFilmEpisodesSelectionDialog(film: Film) {
    }

    /**
     * Unlike prepareToShow, this leaves the labels, icons and listeners alone and only syncs the
     * bar and the times with the presenter.
     */
    override fun refresh(stream: VideoStream) {
        if (stream !is Channel) return

        if (presenter.duration > 0) {
            val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar != null) {
                progressBar.max = (presenter.duration / 1000).toInt()
            }
            val progressBar2: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar2 != null) {
                progressBar2.isEnabled = true
            }
        } else {
            val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
            if (progressBar != null) {
                progressBar.isEnabled = false
            }
        }

        // Played and buffered positions are cut to seconds to match max. For example, 61,999 ms
        // becomes 61.
        val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
        if (progressBar != null) {
            progressBar.progress =
                (presenter.currentPosition / 1000).toInt()
        }
        val progressBar2: SeekBar? = requireView().findViewById(R.id.progress)
        if (progressBar2 != null) {
            progressBar2.secondaryProgress =
                (presenter.bufferedPosition / 1000).toInt()
        }

        val durationTextView: TextView? = requireView().findViewById(R.id.duration)
        if (durationTextView != null) {
            durationTextView.text = timestampToString(presenter.duration)
        }

        val currentTimeTextView: TextView? = requireView().findViewById(R.id.currentTime)
        if (currentTimeTextView != null) {
            currentTimeTextView.text = timestampToString(presenter.currentPosition)
        }
    }

    override fun setQualityIcon(bitmap: Bitmap?) {
        // The presenter is on the bus from its construction, before this view exists.
        val quality: ImageView? = view?.findViewById(R.id.quality)
        if (quality != null) {
            quality.setImageBitmap(bitmap)
        }
    }

    private fun initializeViews() {
        // The channel name is drawn at twice the user's scaled font size, and the other labels at
        // that size.
        requireView().findViewById<TextView>(R.id.channelName).textSize = 2 * Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.programName).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.currentTime).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.duration).textSize = Settings.scaledFontSize

        requireView().findViewById<TextView>(R.id.channelName).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.programName).setOnClickListener(this)
        // The icon follows the paused state at view creation: "play" when paused, otherwise
        // "pause". This matches what onClick sets later.
        requireView().findViewById<ImageView>(R.id.playPause).setImageBitmap(if (presenter.isPlayerPaused) ResourceKeeper.getGuiIcon("play") else ResourceKeeper.getGuiIcon("pause"))
        requireView().findViewById<ImageView>(R.id.close).setImageBitmap(ResourceKeeper.getGuiIcon("close"))

        requireView().findViewById<View>(R.id.playPause).setOnClickListener(this)
        requireView().findViewById<View>(R.id.close).setOnClickListener(this)
        requireView().findViewById<View>(R.id.quality).setOnClickListener(this)
    }

    /**
     * Empty here; subclasses may react to the channel's allowSwipping message.
     */
    open fun tvSwipping(message: String) {}

    /**
     * Left open so subclasses can replace the default drag-to-seek behaviour.
     */
    protected open fun initProgressView() {
        val progressBar: SeekBar? = requireView().findViewById(R.id.progress)
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Setting progress in code, as refresh does, also triggers this callback.
                    // Without the fromUser check, each refresh would seek the player to its own
                    // position.
                    if (fromUser) {
                        // Seconds are turned back into milliseconds. For example, progress 754
                        // seeks to 754,000 ms, so seeks land on whole seconds.
                        presenter.setPlayerPosition(progress.toLong() * 1000)
                        presenter.initHideTimer()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    /**
     * Formats a millisecond count as HH:mm:ss through the shared Date and formatter, which
     * overwrites the Date on every call.
     */
    private fun timestampToString(time: Long): String {
        date.time = time
        return simpleDateFormat.format(date)
    }

    private fun showDialogExitFromCatchUp() {
        // The hide timer stops so the controls stay up behind the dialog. "No" restarts the timer
        // and "yes" asks the presenter to leave catch-up.
        presenter.stopHideTimer()
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        dialog.setMessage(getString(R.string.exit_from_catchup))
        dialog.setPositiveButton(
            getString(R.string.yes),
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> presenter.exitCatchup() })
        dialog.setNegativeButton(
            getString(R.string.no),
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> presenter.initHideTimer() })
        dialog.show()
    }

    fun showDialogSwipping(message: String) {
        // The hide timer is stopped while the message shows. OK only closes the dialog and does
        // not restart the timer.
        presenter.stopHideTimer()

        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        dialog.setMessage(message)
        dialog.setPositiveButton(getString(R.string.ok), null)
        dialog.show()
    }
}
