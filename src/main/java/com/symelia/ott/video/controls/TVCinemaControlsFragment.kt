/*
 * Cinema controls adapted for D-pad input. The play/pause button gets focus when the views are set
 * up and again each time the fragment is unhidden. Left and right keys on the progress bar call
 * the presenter's rewind methods.
 */
package com.symelia.ott.video.controls

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.symelia.ott.R
import kotlinx.android.synthetic.main.fragment_controls_cinema.*

class TVCinemaControlsFragment : CinemaControlsFragment(), View.OnKeyListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_controls_cinema, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Focus is only moved when the fragment is being shown, not when it is being hidden.
        if (hidden) {
            return
        }

        if (playPause != null) {
            playPause.requestFocus()
        }
    }

    // Consuming left and right keeps focus on the progress bar while the keys rewind or skip
    // forward; other keys are not consumed.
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

    override fun initializeViews() {
        super.initializeViews()

        if (playPause != null)
            playPause!!.requestFocus()
    }

    override fun initProgressView() {
        super.initProgressView()
        // Registers this fragment as the key handler after the parent class has prepared the
        // progress bar.
        progress!!.setOnKeyListener(this)
    }
}
