/*
 * Sets the contract for playback controls screens. A ControlsPresenter is built with the fragment
 * itself and started in onStart. In onStop it is prepared for destruction before the base stop
 * runs. Subclasses supply the four display callbacks.
 */
package com.symelia.ott.video.controls

import android.graphics.Bitmap
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.models.Film
import com.symelia.ott.models.VideoStream

abstract class BaseControlsFragment : BaseFragment() {

    val presenter = ControlsPresenter(this)

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        presenter.prepareToDestroy()
        super.onStop()
    }

    abstract fun prepareToShow(stream: VideoStream)

    abstract fun refresh(stream: VideoStream)

    abstract fun setQualityIcon(bitmap: Bitmap?)

    abstract fun showFilmEpisodesSelectionDialog(film: Film)
}
