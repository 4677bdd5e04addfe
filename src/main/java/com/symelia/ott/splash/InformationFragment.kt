/*
 * Shows an information screen with text and phone-number views and a repeat button. onCreateView
 * inflates the layout. onViewCreated looks up the views, scales their font sizes through Settings
 * and, if the hosting activity implements InformationCallback, forwards repeat clicks to it. On TV
 * boxes, onStart puts focus on the repeat button so a remote control can press it at once.
 */
package com.symelia.ott.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.settings.Settings

class InformationFragment : BaseFragment() {
    private var tvText2: TextView? = null
    private var tvTelephon1: TextView? = null
    private var tvTelephon2: TextView? = null
    private var tvTelephon3: TextView? = null
    private var tvTelephon4: TextView? = null
    private var repeat: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_information, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        findViews(view)
        initFont()
        // The check keeps the cast inside the listener from throwing. A host that doesn't
        // implement the callback gets a button with no click action.
        if (activity is InformationCallback)
            repeat?.setOnClickListener {
                (activity as InformationCallback).onRepeat()
            }
    }

    override fun onStart() {
        super.onStart()
        if (DeviceSettings.isTVBox)
            // This runs on every start, so focus returns to repeat whenever the screen becomes
            // visible again.
            repeat?.requestFocus()
    }

    private fun findViews(v: View) {
        // The text-view ids come from the player library's R class, while repeat uses the app's
        // own R. The nullable fields and safe calls below allow for a view not being found.
        tvText2 = v.findViewById(net.format_tv.format_player.R.id.tvText2)
        tvTelephon1 = v.findViewById(net.format_tv.format_player.R.id.tvTelephon1)
        tvTelephon2 = v.findViewById(net.format_tv.format_player.R.id.tvTelephon2)
        tvTelephon3 = v.findViewById(net.format_tv.format_player.R.id.tvTelephon3)
        tvTelephon4 = v.findViewById(net.format_tv.format_player.R.id.tvTelephon4)
        repeat = v.findViewById(R.id.repeat)
    }

    private fun initFont() {
        // The main text is scaled by 1.3, while the phone numbers and button are scaled by 1.2.
        tvText2?.textSize = Settings.getScaledFontSize(1.3)
        tvTelephon1?.textSize = Settings.getScaledFontSize(1.2f)
        tvTelephon2?.textSize = Settings.getScaledFontSize(1.2f)
        tvTelephon3?.textSize = Settings.getScaledFontSize(1.2f)
        tvTelephon4?.textSize = Settings.getScaledFontSize(1.2f)
        repeat?.textSize = Settings.getScaledFontSize(1.2f)
    }

    interface InformationCallback {
        fun onRepeat()
    }
}
