/*
 * Catchup controls adapted for D-pad input. Clicks on the channel or program name are swallowed,
 * and the play/pause button takes focus when the fragment starts or is shown. On the progress bar,
 * left and right keys rewind through the presenter. After tvSwipping, the progress bar's key
 * listener is replaced so that right shows a dialog instead of rewinding.
 */
package com.symelia.ott.video.controls

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.symelia.ott.R
import com.symelia.ott.models.VideoStream
import kotlinx.android.synthetic.main.fragment_controls_catchup.*

class TVCatchupControlsFragment : CatchupControlsFragment(), View.OnKeyListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_controls_catchup, container, false)
    }

    override fun onClick(v: View) {
        // The empty branch consumes clicks on these two views; all other clicks go to the parent
        // class.
        if (v == channelName || v == programName) {
        } else {
            super.onClick(v)
        }
    }

    override fun onStart() {
        super.onStart()
        playPause.requestFocus()
    }

    // Returning true for left and right stops the D-pad from moving focus away from the progress
    // bar; other keys keep their default handling.
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (v == progress) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    presenter.rewindBackward()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    presenter.rewindForward()
                    return true
                }
                else -> {
                    return false
                }
            }
        }
        return false
    }

    override fun initProgressView() {
        super.initProgressView()
        // Attaches the rewind key handling once the parent class has set up the progress bar.
        progress.setOnKeyListener(this)
    }

    override fun tvSwipping(message: String) {
        // Replaces the rewind listener: right now opens the message dialog, and left is no longer
        // handled, so it falls through to default handling.
        progress.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (v == progress) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            showDialogSwipping(message)
                            return true
                        }
                        else -> {
                            return false
                        }
                    }
                }
                return false
            }

        })
    }

    override fun prepareToShow(channel: VideoStream) {
        super.prepareToShow(channel)

        playPause?.requestFocus()
    }
}
