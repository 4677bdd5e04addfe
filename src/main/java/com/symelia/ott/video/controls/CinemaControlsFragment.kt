/*
 * Runs the on-screen controls for cinema playback of a Film. It inflates the layout and then sets
 * text sizes, icons and click listeners. It fills the title, episode, time labels and seek bar
 * from the presenter and turns button presses, seek-bar drags and episode picks into presenter
 * calls. prepareToShow fills the whole overlay once, and refresh updates the parts that change
 * during playback. The presenter keeps all playback state and times in milliseconds, while the
 * seek bar works in whole seconds. Each labelled time passes through the shared date and
 * simpleDateFormat pair.
 */
package com.symelia.ott.video.controls

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.models.Film
import com.symelia.ott.models.VideoStream
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.FormatListDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serves as the click listener for the playPause, stop, close and list buttons, and as a dialog
 * show listener that enlarges a neutral button's text.
 */
open class CinemaControlsFragment : BaseControlsFragment(), View.OnClickListener,
    DialogInterface.OnShowListener {

    /**
     * Used only by timestampToString, which overwrites its time on every call before formatting.
     */
    private val date: Date = Date()
    /**
     * The UTC zone makes the pattern show elapsed time, not clock time in the device zone: 3723000
     * ms formats as 01:02:03. HH is an hour of the day, so 90000000 ms (25 h) shows as 01:00:00.
     */
    private val simpleDateFormat: SimpleDateFormat =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_controls_cinema, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeViews relies on requireView(), so it can only run once the view exists. That
        // is why it is called here and not in onCreateView.
        initializeViews()
    }

    override fun setQualityIcon(bitmap: Bitmap?) {}

    override fun onClick(v: View) {
        // Any button press restarts the hide timer, so the overlay stays up while it is being
        // used.
        presenter.initHideTimer()

        if (v === requireView().findViewById<View>(R.id.playPause)) {
            // Play button clicked
            if (presenter.isPlayerStopped) {
                presenter.play()
                requireView().findViewById<ImageView>(R.id.playPause)
                    .setImageBitmap(ResourceKeeper.getGuiIcon("pause"))
            } else if (presenter.isPlayerPaused) {
                presenter.resume()
                requireView().findViewById<ImageView>(R.id.playPause)
                    .setImageBitmap(ResourceKeeper.getGuiIcon("pause"))
            } else {
                presenter.pause()
                requireView().findViewById<ImageView>(R.id.playPause)
                    .setImageBitmap(ResourceKeeper.getGuiIcon("play"))
            }
        } else if (v === requireView().findViewById<View>(R.id.stop)) {
            // Stop button clicked
            presenter.stop()
            // With play showing, the next press on playPause goes through the stopped branch and
            // calls play().
            requireView().findViewById<ImageView>(R.id.playPause)
                .setImageBitmap(ResourceKeeper.getGuiIcon("play"))
        } else if (v === requireView().findViewById<View>(R.id.close)) {
            presenter.exitCinema()
        } else if (v === requireView().findViewById<View>(R.id.list)) {
            // This button can only be reached when prepareToShow or refresh has made it visible,
            // which needs more than one episode.
            presenter.onNeedFilmsEpisodesList()
        }
    }

    /**
     * The playPause icon starts as play only if the player is paused, and as pause in every other
     * state. All four buttons share this fragment's onClick.
     */
    protected open fun initializeViews() {
        // The title uses twice the scaled font size, and the other labels use it unchanged.
        requireView().findViewById<TextView>(R.id.channelName).setTextSize(Settings.scaledFontSize * 2)
        requireView().findViewById<TextView>(R.id.episode).setTextSize(Settings.scaledFontSize)
        requireView().findViewById<TextView>(R.id.currentTime).setTextSize(Settings.scaledFontSize)
        requireView().findViewById<TextView>(R.id.duration).setTextSize(Settings.scaledFontSize)

        initProgressView()

        // Update icon/image buttons
        requireView().findViewById<ImageView>(R.id.playPause).setImageBitmap(
            if (presenter.isPlayerPaused)
                ResourceKeeper.getGuiIcon("play")
            else
                ResourceKeeper.getGuiIcon("pause")
        )
        requireView().findViewById<ImageView>(R.id.stop)
            .setImageBitmap(ResourceKeeper.getGuiIcon("stop"))
        requireView().findViewById<ImageView>(R.id.list)
            .setImageBitmap(ResourceKeeper.getGuiIcon("episodes"))
        requireView().findViewById<ImageView>(R.id.close)
            .setImageBitmap(ResourceKeeper.getGuiIcon("close"))

        // Set onClick listeners for objects
        requireView().findViewById<View>(R.id.playPause).setOnClickListener(this)
        requireView().findViewById<View>(R.id.stop).setOnClickListener(this)
        requireView().findViewById<View>(R.id.close).setOnClickListener(this)
        requireView().findViewById<View>(R.id.list).setOnClickListener(this)
    }

    override fun prepareToShow(film: VideoStream) {
        // Streams that are not a Film leave every view as it was.
        if (film !is Film) return
        requireView().findViewById<TextView>(R.id.channelName)?.text = film.name
        // TextView marquee scrolling only runs while the view is selected. Selection is applied
        // 1000 ms after the name is set, unless the controls' view is gone by then.
        requireView().findViewById<TextView>(R.id.channelName)?.postDelayed({
            view?.findViewById<TextView>(R.id.channelName)?.isSelected = true
        }, Config.Television.MARQUEE_DELAY)
        requireView().findViewById<TextView>(R.id.duration)?.text = timestampToString(presenter.duration)
        requireView().findViewById<TextView>(R.id.currentTime)?.text = timestampToString(presenter.currentPosition)

        // Films with one episode or none hide both the episode label and the episode list button.
        if (film.episodesCount > 1) {
            requireView().findViewById<TextView>(R.id.episode)?.text = film.episode
            requireView().findViewById<TextView>(R.id.episode)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.list)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.episode)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.list)?.visibility = View.GONE
        }

        // The seek bar max is in whole seconds, so 5400500 ms gives 5400. A duration of zero or
        // less turns seeking off.
        if (presenter.duration > 0) {
            requireView().findViewById<SeekBar>(R.id.progress)?.max = (presenter.duration / 1000).toInt()
            requireView().findViewById<SeekBar>(R.id.progress)?.isEnabled = true
        } else {
            requireView().findViewById<SeekBar>(R.id.progress).isEnabled = false
        }

        // On TV boxes, focus goes to playPause so that remote navigation starts there.
        if (DeviceSettings.isTVBox) {
            requireView().findViewById<ImageView>(R.id.playPause)?.requestFocus()
        }
    }

    /**
     * Repeats prepareToShow's episode and seek-bar setup and also moves the progress and buffered
     * marks. It leaves the title, marquee and focus alone.
     */
    override fun refresh(film: VideoStream) {
        if (film !is Film) return

        if (film.episodesCount > 1) {
            requireView().findViewById<TextView>(R.id.episode)?.apply {
                text = film.episode
                visibility = View.VISIBLE
            }
            requireView().findViewById<ImageView>(R.id.list)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.episode)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.list)?.visibility = View.GONE
        }

        if (presenter.duration > 0) {
            requireView().findViewById<SeekBar>(R.id.progress)?.max = (presenter.duration / 1000).toInt()
            requireView().findViewById<SeekBar>(R.id.progress)?.isEnabled = true
        } else {
            requireView().findViewById<SeekBar>(R.id.progress)?.isEnabled = false
        }

        // Positions are cut to whole seconds to match max: 61999 ms gives 61, and a buffered
        // position of 120500 ms gives 120.
        requireView().findViewById<SeekBar>(R.id.progress)?.progress = (presenter.currentPosition / 1000).toInt()
        requireView().findViewById<SeekBar>(R.id.progress)?.secondaryProgress = (presenter.bufferedPosition / 1000).toInt()
        requireView().findViewById<TextView>(R.id.duration)?.text = timestampToString(presenter.duration)
        requireView().findViewById<TextView>(R.id.currentTime)?.text = timestampToString(presenter.currentPosition)
    }

    /**
     * Lets a drag or key change on the seek bar move the player, keeping the bar's second-based
     * units.
     */
    protected open fun initProgressView() {
        requireView().findViewById<SeekBar>(R.id.progress)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    isUserChanged: Boolean
                ) {
                    // The progress set by refresh arrives with isUserChanged false, so only user
                    // input seeks the player and refresh does not feed back into it. For example,
                    // progress 75 seeks to 75000 ms.
                    if (isUserChanged) {
                        presenter.setPlayerPosition(progress.toLong() * 1000)
                        presenter.initHideTimer()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // empty
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // empty
                }
            })
    }

    /**
     * Shares the single Date, so each call replaces the time left by the last one.
     */
    private fun timestampToString(timestamp: Long): String {
        date.time = timestamp
        return simpleDateFormat.format(date)
    }

    /**
     * Stops the hide timer so the overlay stays while an episode is being picked, and the cancel
     * button restarts it. Each row is labelled with its position plus one, and the row at
     * film.position is highlighted.
     */
    override fun showFilmEpisodesSelectionDialog(film: Film) {
        presenter.stopHideTimer()
        val binder = { itemView: View, item: String, position: Int ->
            itemView.findViewById<TextView>(R.id.text).text = String.format("Серия %d", position + 1)
            itemView.findViewById<TextView>(R.id.text).setTextSize(Settings.scaledFontSize)
            if (position == film.position)
                itemView.background = getDrawable(R.drawable.bg_selected_light)
            else
                itemView.background = getDrawable(R.drawable.bg_not_selected)
        }

        // The chosen index comes from indexOf, so if two streams are equal strings, the first one
        // wins. The new position is stored on the film before play(film) is called.
        val clicker = { item: String ->
            film.position = film.streams.indexOf(item)
            presenter.play(film)
        }

        val dialog = FormatListDialog<String>()
            .setTitle("Эпизоды")
        dialog.setList(film.streams, R.layout.item_chapter, binder, clicker)
        dialog.setPositiveButton(getString(R.string.cancel)) { presenter.initHideTimer() }
        // Scrolls to the current episode when the dialog opens, so it is visible without scrolling
        // by hand.
        dialog.setOnShow {
            it.scrollListToPosition(film.position)
        }
        dialog.show(fragmentManager)
    }

    override fun onShow(dialog: DialogInterface) {
        // The cast expects an AlertDialog; any other dialog type makes it throw
        // ClassCastException.
        val neutralButton: Button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL)
        neutralButton.setTextSize(Settings.scaledFontSize * 1.2F)
    }
}
