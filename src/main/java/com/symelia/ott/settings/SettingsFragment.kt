/*
 * Shows the settings screen. It inflates the layout, wires the save and exit buttons to
 * SettingsPresenter and sizes text from Settings.scaledFontSize. It also lets the user pick a
 * bitrate and toggle a service overlay. Each bitrate click stores a value in
 * SettingsPresenter.bitrate and repaints the buttons from it, while the overlay switch writes
 * Settings.showOverlay directly. The presenter is created with the fragment and driven by onStart
 * and onStop.
 */
package com.symelia.ott.settings

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.permissions.Permissions
import com.symelia.ott.utils.setGone

class SettingsFragment : BaseFragment() {

    /**
     * This is built during construction, before any view exists, and the same instance serves
     * every start and stop of the fragment.
     */
    private var presenter = SettingsPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both handlers only forward to the presenter, which decides what closing and saving do.
        requireView().findViewById<TextView>(R.id.exitWithoutSave).setOnClickListener { presenter.close() }
        requireView().findViewById<TextView>(R.id.saveAndExit).setOnClickListener { presenter.saveAndClose() }

        // Each of these calls requireView(), so they must run here, after the view is inflated.
        initSwitch()
        initFontSize()
        initBitrateChange()

        // On TV boxes, the exit-without-save button takes initial focus.
        if (DeviceSettings.isTVBox) {
            requireView().findViewById<TextView>(R.id.exitWithoutSave).requestFocus()
        }
    }

    /**
     * A new switch state is accepted only on Android M or later when overlay drawing is allowed.
     * Otherwise the listener unchecks the switch and passes the activity to
     * Permissions.requestPermissions. Below Android M, this listener never changes
     * Settings.showOverlay.
     */
    private inner class OverlayChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(context)) {
                Settings.showOverlay = isChecked
            } else {
                // Unchecking the switch here fires this listener again, with isChecked false.
                buttonView?.isChecked = false
                activity?.let {
                    Permissions.requestPermissions(it)
                }
            }
        }
    }

    /**
     * presenter.initialize runs on every start, after onViewCreated has already set up the view.
     */
    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        // This is called before super.onStop, while the fragment is still in its started state.
        presenter.prepareToDestroy()
        super.onStop()
    }

    /**
     * The overlay switch is hidden on devices that report the television or leanback feature. It
     * still gets its state and listener, so a hidden switch leaves Settings.showOverlay as loaded.
     */
    private fun initSwitch() {
        val pm = context?.packageManager
        if (context != null && pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            requireView().findViewById<Switch>(R.id.settingsOverlaySwitch).setGone()
        } else if (context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) == true) {
            requireView().findViewById<Switch>(R.id.settingsOverlaySwitch).setGone()
        }
        // The checked state is set before the listener is attached, so showing the stored value
        // doesn't trigger the permission check.
        requireView().findViewById<Switch>(R.id.settingsOverlaySwitch).isChecked = Settings.showOverlay
        requireView().findViewById<Switch>(R.id.settingsOverlaySwitch).setOnCheckedChangeListener(OverlayChangeListener())
    }

    /**
     * Maps the clicked button's id to a bitrate constant. An id that matches none leaves
     * SettingsPresenter.bitrate unchanged, but the highlight is redrawn either way.
     */
    private inner class BitrateChangeClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                net.format_tv.format_player.R.id.btnAuto -> SettingsPresenter.bitrate = Settings.BITRATE_AUTO
                net.format_tv.format_player.R.id.btnFullHD -> SettingsPresenter.bitrate = Settings.BITRATE_FULL_HD
                net.format_tv.format_player.R.id.btnHD -> SettingsPresenter.bitrate = Settings.BITRATE_HD
                net.format_tv.format_player.R.id.btnHight -> SettingsPresenter.bitrate = Settings.BITRATE_HIGHT
                net.format_tv.format_player.R.id.btnLow -> SettingsPresenter.bitrate = Settings.BITRATE_LOW
                net.format_tv.format_player.R.id.btnMedium -> SettingsPresenter.bitrate = Settings.BITRATE_MEDIUM
            }
            setBitrateButtonsDrawable()
        }
    }

    /**
     * One listener instance serves all six buttons and tells them apart by view id.
     */
    private fun initBitrateChange() {
        val bitrateClickListener = BitrateChangeClickListener()
        requireView().findViewById<TextView>(R.id.btnLow).setOnClickListener(bitrateClickListener)
        requireView().findViewById<TextView>(R.id.btnMedium).setOnClickListener(bitrateClickListener)
        requireView().findViewById<TextView>(R.id.btnHight).setOnClickListener(bitrateClickListener)
        requireView().findViewById<TextView>(R.id.btnHD).setOnClickListener(bitrateClickListener)
        requireView().findViewById<TextView>(R.id.btnFullHD).setOnClickListener(bitrateClickListener)
        requireView().findViewById<TextView>(R.id.btnAuto).setOnClickListener(bitrateClickListener)
        // This paints the first highlight from whatever SettingsPresenter.bitrate holds when the
        // view is created.
        setBitrateButtonsDrawable()
    }

    /**
     * Resets all six buttons to the unselected background, then marks the one whose constant
     * equals SettingsPresenter.bitrate. A value that matches no constant, such as 0, leaves every
     * button unselected.
     */
    private fun setBitrateButtonsDrawable() {
        requireView().findViewById<TextView>(R.id.btnLow).background = getDrawable(R.drawable.bg_not_selected)
        requireView().findViewById<TextView>(R.id.btnMedium).background = getDrawable(R.drawable.bg_not_selected)
        requireView().findViewById<TextView>(R.id.btnHight).background = getDrawable(R.drawable.bg_not_selected)
        requireView().findViewById<TextView>(R.id.btnHD).background = getDrawable(R.drawable.bg_not_selected)
        requireView().findViewById<TextView>(R.id.btnFullHD).background = getDrawable(R.drawable.bg_not_selected)
        requireView().findViewById<TextView>(R.id.btnAuto).background = getDrawable(R.drawable.bg_not_selected)

        when (SettingsPresenter.bitrate) {
            Settings.BITRATE_LOW -> {
                requireView().findViewById<TextView>(R.id.btnLow).background = getDrawable(R.drawable.bg_selected)
            }
            Settings.BITRATE_MEDIUM -> {
                requireView().findViewById<TextView>(R.id.btnMedium).background = getDrawable(R.drawable.bg_selected)
            }
            Settings.BITRATE_HIGHT -> {
                requireView().findViewById<TextView>(R.id.btnHight).background = getDrawable(R.drawable.bg_selected)
            }
            Settings.BITRATE_HD -> {
                requireView().findViewById<TextView>(R.id.btnHD).background = getDrawable(R.drawable.bg_selected)
            }
            Settings.BITRATE_FULL_HD -> {
                requireView().findViewById<TextView>(R.id.btnFullHD).background = getDrawable(R.drawable.bg_selected)
            }
            Settings.BITRATE_AUTO -> {
                requireView().findViewById<TextView>(R.id.btnAuto).background = getDrawable(R.drawable.bg_selected)
            }
        }
    }

    /**
     * TextView.textSize takes scaled pixels. With a base of 14.4, the header gets 17.28, the
     * bitrate buttons 14.4 and the two exit buttons 18.72. A base of 0, as before
     * Settings.initialize runs, gives zero-sized text.
     */
    private fun initFontSize() {
        requireView().findViewById<TextView>(R.id.textBitrate).textSize = Settings.scaledFontSize * 1.2f
        requireView().findViewById<TextView>(R.id.btnFullHD).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.btnHD).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.btnHight).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.btnMedium).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.btnLow).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.btnAuto).textSize = Settings.scaledFontSize
        requireView().findViewById<TextView>(R.id.exitWithoutSave).textSize = Settings.scaledFontSize * 1.3f
        requireView().findViewById<TextView>(R.id.saveAndExit).textSize = Settings.scaledFontSize * 1.3f
    }

}
