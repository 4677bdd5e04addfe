/*
 * Hosts the video surface and its overlays, and hands every touch gesture and EPG selection to a
 * VideoPresenter, which in turn drives this fragment through its public show, hide and setter
 * methods. The presenter is created with the fragment, initialized in onStart and told to prepare
 * for destruction in onStop, so the view-touching methods are meant to run between those points.
 * Each of them goes through requireView(), which throws if the fragment has no view. Playback
 * controls live in a child fragment chosen by stream type and reached through a soft reference.
 * Touches on the root view go through a gesture detector and an inner listener that forwards each
 * gesture unchanged.
 */
package com.symelia.ott.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager

import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.ScrollType
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.gesture_detector.MyGestureDetector
import com.symelia.ott.menu.television.adapters.EPGAdapter
import com.symelia.ott.models.Channel
import com.symelia.ott.models.Film
import com.symelia.ott.models.TVProgram
import com.symelia.ott.models.VideoStream
import com.symelia.ott.player.AspectRatio
import com.symelia.ott.player.WebPlayer
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.controls.BaseControlsFragment
import com.symelia.ott.video.controls.CatchupControlsFragment
import com.symelia.ott.video.controls.CinemaControlsFragment
import com.symelia.ott.video.controls.StreamControlsFragment
import com.symelia.ott.video.controls.TVCatchupControlsFragment
import com.symelia.ott.video.controls.TVCinemaControlsFragment
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_video.view.*

import java.lang.ref.SoftReference

class VideoFragment : BaseFragment(), EPGAdapter.OnClickProgramListElement {

    /**
     * Points at the controls fragment added last and is replaced on each addControlsFragment call;
     * the garbage collector may clear it, which isControlsVisible treats as not visible.
     */
    private var controlsFragmentReference: SoftReference<BaseControlsFragment>? = null

    /**
     * Built when the fragment is constructed, before any view exists, so the presenter must not
     * touch the view until initialize runs.
     */
    private var presenter: VideoPresenter = VideoPresenter(this)

    /**
     * Only VISIBLE counts, so both GONE and INVISIBLE read as false.
     */
    val isEpgVisible: Boolean
        get() = requireView().epgList.visibility == View.VISIBLE

    /**
     * True only when a reference is set, its fragment has not been collected, and
     * Fragment.isVisible holds for it.
     */
    val isControlsVisible: Boolean
        get() = controlsFragmentReference != null && controlsFragmentReference!!.get() != null && controlsFragmentReference!!.get()!!.isVisible

    companion object {
        /**
         * Runs once, when the companion is first loaded, and turns on AppCompat's vector drawables
         * from resources for the whole process.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.setOnTouchListener(MyGestureDetector(GestureListener()))

        initViews()
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        // Called before super.onStop so the presenter can still reach the view while it winds
        // down.
        presenter.prepareToDestroy()
        super.onStop()
    }

    override fun onCatchupProgramSelected(program: TVProgram) {
        presenter.onCatchupProgramSelected(program)
    }

    /**
     * Closes the EPG list before playing, and plays with a default PlayEvent.
     */
    override fun onOnlineProgramSelected() {
        hideEpg()
        presenter.play(PlayEvent())
    }


    /**
     * Alpha 0 hides the player view without stopping playback or changing layout; false restores
     * full opacity.
     */
    fun setBlackScreen(set: Boolean){
        if (set)
            requireView().exoView.alpha = 0f
        else
            requireView().exoView.alpha = 1f
    }

    /**
     * A ratio of -1 makes AspectRatioFrameLayout apply no ratio of its own, so FILL stretches both
     * views and AUTO lets the player fit its own video. Any other value fixes the outer box with
     * FIT and the player fills that box: a ratio of 1.78 in a 1920x1200 area gives a box about
     * 1920x1078.
     */
    fun setAspectRatio(ratio: AspectRatio){
        when (ratio) {
            AspectRatio.RATIO_FILL -> {
                requireView().exoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                requireView().aspectRatioLayout.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                requireView().aspectRatioLayout.setAspectRatio(-1f)
            }
            AspectRatio.RATIO_AUTO -> {
                requireView().exoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                requireView().aspectRatioLayout.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                requireView().aspectRatioLayout.setAspectRatio(-1f)
            }
            else ->{
                requireView().exoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                requireView().aspectRatioLayout.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                requireView().aspectRatioLayout.setAspectRatio(ratio.ratio)
            }
        }
    }

    /**
     * Only one of the two bars is shown at a time. Brightness shows its number even at 0, while a
     * volume of 0 switches to the mute icon with empty text.
     */
    fun showInfo(type: ScrollType, progress: Int){
        requireView().infoIcon.visibility = View.VISIBLE
        requireView().infoText.visibility = View.VISIBLE

        if (type === ScrollType.BRIGHTNESS) {
            requireView().volume.visibility = View.GONE
            requireView().brightness.visibility = View.VISIBLE
            requireView().brightness.progress = progress
            requireView().infoIcon.setImageBitmap(ResourceKeeper.getGuiIcon("brightness"))
            requireView().infoText.text = progress.toString()
        } else {
            requireView().brightness.visibility = View.GONE
            requireView().volume.visibility = View.VISIBLE
            requireView().volume.progress = progress

            if (progress > 0) {
                requireView().infoIcon.setImageBitmap(ResourceKeeper.getGuiIcon("volume"))
                requireView().infoText.text = progress.toString()
            } else {
                requireView().infoIcon.setImageBitmap(ResourceKeeper.getGuiIcon("mute"))
                requireView().infoText.text = ""
            }
        }
    }

    /**
     * Hides all four overlays at once, whichever of the bars was shown.
     */
    fun hideInfo(){
        requireView().infoIcon.visibility = View.GONE
        requireView().infoText.visibility = View.GONE
        requireView().volume.visibility = View.GONE
        requireView().brightness.visibility = View.GONE
    }

    /**
     * Builds a new adapter on each call, with this fragment as the click listener, and jumps to
     * the program the adapter reports as current.
     */
    fun showEPG(currentChannel: Channel){
        requireView().epgList.visibility = View.VISIBLE
        val adapter = EPGAdapter(requireContext(), currentChannel, this)
        requireView().epgList.adapter = adapter
        requireView().epgList.scrollToPosition(adapter.currentProgramPosition)
    }

    fun hideEpg(){
        requireView().epgList.visibility = View.GONE
    }

    fun showChannelNumber(number: String){
        requireView().channelNumber.text = number
        requireView().channelNumber.visibility = View.VISIBLE
    }

    fun hideChannelNumber(){
        requireView().channelNumber.visibility = View.GONE
    }

    /**
     * A null or empty url hides the background. Otherwise Picasso loads the image asynchronously
     * into the view, which is shown at once.
     */
    fun setRadioBackground(url: String?){
        if (!url.isNullOrEmpty()){
            requireView().radioBackground.visibility = View.VISIBLE
            Picasso.get().load(url).into(requireView().radioBackground)
        } else {
            requireView().radioBackground.visibility = View.GONE
        }
    }

    /**
     * Play starts the catch-up for this program through the presenter; cancel has no action.
     */
    fun showTVProgramInfo(program: TVProgram){
        showDialog(program.title, null, getString(R.string.play),
                {
                    presenter.playCatchup(program)
                }, getString(R.string.cancel), null)
    }


    private fun initViews(){
        initVolumeAndBrightnessInfo()
        requireView().exoView.useController = false
        requireView().channelNumber.textSize = Settings.getScaledFontSize(1.3f)
        requireView().channelNumber.visibility = View.GONE
        requireView().epgList.layoutManager = LinearLayoutManager(context)
    }

    private fun initVolumeAndBrightnessInfo(){
        // Info icon is a square a quarter of the screen height
        val height = (DeviceSettings.screenHeight * 0.25).toInt()
        // For a screen 1080 pixels high this gives a 270 by 270 pixel icon, with toInt dropping
        // any fraction.
        requireView().infoIcon.layoutParams.height = height
        requireView().infoIcon.layoutParams.width = height
        requireView().infoText.textSize = Settings.getScaledFontSize(5.3f)
    }

    /**
     * Any old controls are cleared first. Films get cinema controls, a TV box variant on TV boxes.
     * Anything else is cast to Channel, so a stream of another type throws here. Channels with
     * catch-up get catch-up controls; the rest get StreamControlsFragment on every device.
     */
    fun addControlsFragment(currentVideoStream: VideoStream, player: WebPlayer) {
        removeControlsFragment()
        val controls: BaseControlsFragment
        if (currentVideoStream is Film) {
            controls = if (DeviceSettings.isTVBox) TVCinemaControlsFragment() else CinemaControlsFragment()
        } else {
            if ((currentVideoStream as Channel).isCatchupEnabled) {
                controls = if (DeviceSettings.isTVBox) TVCatchupControlsFragment() else CatchupControlsFragment()
            } else {
                controls = StreamControlsFragment()
            }
        }
        // Set before the transaction is committed, so the player is already in place when the
        // controls' lifecycle starts.
        controls.presenter.player = player
        controlsFragmentReference = SoftReference(controls)
        childFragmentManager.beginTransaction().add(R.id.controlsContainer, controls).commit()
    }

    /**
     * Removes every child fragment, not only the controls. Its commit is queued ahead of the add
     * in addControlsFragment, so the two run in that order.
     */
    fun removeControlsFragment() {
        val fm = childFragmentManager
        val tr = fm.beginTransaction()
        for (df in fm.fragments) {
            tr.remove(df)
        }
        tr.commit()
    }

    /**
     * Inner, so it can reach the fragment's presenter. Each callback is passed on unchanged and
     * all interpretation happens in the presenter.
     */
    private inner class GestureListener : MyGestureDetector.OnGestureListener {

        override fun onSingleClick() {
            presenter.onSingleClick()
        }

        override fun onFlingUp(){
            presenter.onFlingUp()
        }

        override fun onFlingDown(){
            presenter.onFlingDown()
        }

        override fun onFlingLeft(){
            presenter.onFlingLeft()
        }

        override fun onFlingRight(){
            presenter.onFlingRight()
        }

        /**
         * Deltas arrive raw, and the presenter decides what they change.
         */
        override fun onScroll(deltaX: Float, deltaY: Float) {
            presenter.onScroll(deltaX, deltaY)
        }

        override fun onScrollStart(startX: Float, startY: Float) {
            presenter.onScrollStart(startX, startY)
        }

        override fun onScrollEnd() {
            presenter.onScrollEnd()
        }
    }
}
