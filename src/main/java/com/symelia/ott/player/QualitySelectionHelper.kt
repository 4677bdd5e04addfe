/*
 * Shows a dialog for picking one video bitrate from an ExoPlayer DefaultTrackSelector, or going
 * back to automatic selection. The caller must set selector and trackInfo before the view is
 * created, because onViewCreated calls initButtons. initButtons reads the track groups and current
 * override for renderer index 0, then inflates a default button plus one button per track. Clicks
 * only edit the pending isDisabled and override state and record the choice in Settings.bitrate.
 * The selector changes only when the positive button is pressed.
 */
package com.symelia.ott.player

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseActivity
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.controls.ControlsPresenter
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelection

class QualitySelectionHelper : DialogFragment(), View.OnClickListener {

    /**
     * Must be non-null before the view is created, since initButtons dereferences the track groups
     * it yields.
     */
    var trackInfo: MappingTrackSelector.MappedTrackInfo? = null
    lateinit var selector: DefaultTrackSelector
    private var trackGroups: TrackGroupArray? = null
    /**
     * Pending selection, first copied from the selector; null means no override and leaves the
     * default button checked.
     */
    private var `override`: DefaultTrackSelector.SelectionOverride? = null
    private var rendererIndex: Int = 0
    private var isDisabled: Boolean = false
    var adaptiveTrackSelectionFactory: TrackSelection.Factory? = null
    private var trackGroupsAdaptive: BooleanArray? = null
    /**
     * Buttons indexed by group and then by track, parallel to trackGroups, so updateViews can mark
     * the track the override names.
     */
    private var trackViews: Array<Array<View?>?>? = null
    private var defaultView: View? = null

    companion object {
        private val FIXED_FACTORY = FixedTrackSelection.Factory()
        private val RANDOM_FACTORY = RandomTrackSelection.Factory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_selection_quality, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.positive).setTextSize(Settings.scaledFontSize * 1.3f)
        requireView().findViewById<TextView>(R.id.negative).setTextSize(Settings.scaledFontSize * 1.3f)
        requireView().findViewById<TextView>(R.id.viewTitle).setTextSize(Settings.scaledFontSize * 1.2f)

        requireView().findViewById<TextView>(R.id.positive).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.negative).setOnClickListener(this)

        initButtons();

        if (DeviceSettings.isTVBox) {
            requireView().findViewById<TextView>(R.id.negative).requestFocus();
        }
    }

    fun initButtons() {
        trackGroups = trackInfo?.getTrackGroups(rendererIndex);
        trackGroupsAdaptive = BooleanArray(trackGroups!!.length);
        for (i in 0 until trackGroups!!.length) {
            // A group counts as adaptive only if a factory is set, the renderer does not report
            // ADAPTIVE_NOT_SUPPORTED for it, and it holds more than one track.
            trackGroupsAdaptive!![i] = adaptiveTrackSelectionFactory != null && (trackInfo == null || trackInfo!!.getAdaptiveSupport(rendererIndex, i, false) != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED) && trackGroups!!.get(i).length > 1;
        }
        isDisabled = selector.getRendererDisabled(rendererIndex);
        // Reading the applied override lets the dialog open with the current choice already
        // highlighted.
        `override` = selector.getSelectionOverride(rendererIndex, trackGroups!!);

        buildButtons();
    }

    private fun buildButtons() {
        val inflater = LayoutInflater.from(context);
        // The default button passes bitrate 0, which getButton turns into -1, the same key used
        // for any track with a non-positive bitrate.
        defaultView = getButton(inflater, requireView().findViewById(R.id.container), 0);
        defaultView?.setOnClickListener(this);
        requireView().findViewById<LinearLayout>(R.id.container).addView(defaultView);

        trackViews = arrayOfNulls<Array<View?>>(trackGroups!!.length);
        for (i in 0 until trackGroups!!.length) {
            val group = trackGroups!!.get(i);
            val groupIsAdaptive = trackGroupsAdaptive!![i];
            trackViews!![i] = arrayOfNulls<View>(group.length);
            for (j in 0 until group.length) {
                val button = getButton(inflater, requireView().findViewById(R.id.container), group.getFormat(j).bitrate)
                // Unhandled tracks still get a disabled button, so indices stay aligned. They get
                // no listener, so onClick never casts their bitrate tag.
                if (trackInfo!!.getTrackFormatSupport(rendererIndex, i, j) == RendererCapabilities.FORMAT_HANDLED) {
                    button.setFocusable(true)
                    // This Pair of group and track replaces the bitrate tag set in getButton, and
                    // onClick reads it back to build the override.
                    button.setTag(Pair.create(i, j))
                    button.setOnClickListener(this)
                } else {
                    button.setFocusable(false)
                    button.setEnabled(false)
                }
                trackViews!![i]!![j] = button;
                requireView().findViewById<LinearLayout>(R.id.container).addView(button);
            }
        }

        updateViews();
    }

    private fun updateViews() {
        setButtonChecked(defaultView, `override` == null);
        // A track is checked only when the override targets its group and contains its index.
        for (i in trackViews!!.indices) {
            for (j in trackViews!![i]!!.indices) {
                setButtonChecked(trackViews!![i]!![j], (
                        `override` != null) && (`override`!!.groupIndex == i) && `override`!!.containsTrack(j));
            }
        }
    }

    override fun onClick(v: View?) {
        setFullScreen()
        if (v == requireView().findViewById<TextView>(R.id.negative)) {
            dismiss();
        } else if (v == requireView().findViewById<TextView>(R.id.positive)) {
            // Resets ControlsPresenter.maxBitrate, then pushes the pending disabled flag and
            // override to the selector, clearing overrides when none is pending.
            ControlsPresenter.maxBitrate = 0
            selector.setRendererDisabled(rendererIndex, isDisabled);
            if (`override` != null) {
                trackGroups?.let { selector.setSelectionOverride(rendererIndex, it, `override`) }
            } else {
                selector.clearSelectionOverrides(rendererIndex);
            }
            dismiss();
        } else if (v == defaultView) {
            // Only pending state and the stored BITRATE_AUTO change here; the selector waits for
            // the positive button.
            isDisabled = false;
            `override` = null;
            Settings.bitrate = Settings.BITRATE_AUTO
        } else if (v != null) {
            isDisabled = false;
            val tag = v.getTag() as Pair<Int, Int>
            val groupIndex = tag.first
            val trackIndex = tag.second
            `override` = DefaultTrackSelector.SelectionOverride(groupIndex, *intArrayOf(trackIndex))
            Settings.bitrate = trackGroups!!.get(groupIndex).getFormat(trackIndex).bitrate
        }
        updateViews()
    }

    private fun getButton(inflater: LayoutInflater, container: ViewGroup?, bitrate: Int): View {
        var bitrate = bitrate
        // Normalizing every non-positive bitrate to -1 gives one shared icon key and tag value.
        if (bitrate <= 0) bitrate = -1
        val button = inflater.inflate(R.layout.item_quality_dialog, container, false);
        val qualityImage = button.findViewById<ImageView>(R.id.iv_image)
        // Icons are square at 11% of the screen height; for example, a 1080-pixel screen gives
        // 118-pixel icons after truncation.
        val qualityIconSize = (DeviceSettings.screenHeight * 0.11).toInt()
        val iconBitmap = ResourceKeeper.getQualityIcon(bitrate)
        // A missing icon leaves the image empty rather than passing null to createScaledBitmap.
        val scaledIcon = if (iconBitmap != null) Bitmap.createScaledBitmap(iconBitmap, qualityIconSize, qualityIconSize, false) else null
        qualityImage.setImageBitmap(scaledIcon)
        button.tag = bitrate
        return button;
    }

    private fun setButtonChecked(view: View?, isChecked: Boolean) {
        if (isChecked) {
            // With no attached context, the background is cleared instead of calling
            // requireContext, which would throw.
            view?.background = if (context == null) null else
                ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.bg_selected, null)
        } else {
            view?.background = if (context == null) null else
                ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.bg_not_selected, null)
        }
    }

    fun setFullScreen() {
        if (context is BaseActivity) {
            (context as BaseActivity).setFullScreen()
        }
    }
}
