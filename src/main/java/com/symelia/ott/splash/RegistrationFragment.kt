/*
 * Collects a phone number and a name, checks them locally, and hands them to a RegistrationLoader
 * that posts them to the server. A focus listener and a text watcher keep the phone field starting
 * with the 380 prefix, and the cursor is kept after the text. A valid submit locks the form and
 * shows a progress dialog. The loader then calls one of the four callback methods here, and each
 * of them closes the progress dialog and shows a message. On failure the form is unlocked after
 * the message; on success the hosting activity is notified, and it must implement
 * RegistrationCallback.
 */
package com.symelia.ott.splash

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.settings.Settings

class RegistrationFragment : BaseFragment(), RegistrationLoader.RegistrationCallback {

    companion object {
        private const val PHONE_PREFIX = "380"
    }

    /**
     * Implemented by the hosting activity; onCreate checks for it and keeps it as listener.
     */
    interface RegistrationCallback {
        fun onRegistrationSuccessful()
    }

    private var listener: RegistrationCallback? = null
    /**
     * Set only by checkData when validation passes. The loader is built from these fields, not
     * from the raw text, so checkData must run first.
     */
    private var telephoneNumber = ""
    private var name = ""
    private var registrationLoader: RegistrationLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity must implement RegistrationCallback; otherwise fatalError() is called
        // instead of storing a listener.
        if (activity != null && activity is RegistrationCallback)
            listener = activity as RegistrationCallback
        else
            fatalError()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initFont()
        // The phone number must always begin with the country prefix
        requireView().findViewById<EditText>(R.id.etPhoneNumber).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (!requireView().findViewById<EditText>(R.id.etPhoneNumber).text.toString().startsWith(PHONE_PREFIX))
                    requireView().findViewById<EditText>(R.id.etPhoneNumber).setText(PHONE_PREFIX)
            }
        }

        Selection.setSelection(requireView().findViewById<EditText>(R.id.etPhoneNumber).text, requireView().findViewById<EditText>(R.id.etPhoneNumber).text.length)

        requireView().findViewById<EditText>(R.id.etPhoneNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Any edit that removes or alters the prefix, such as deleting the 0 of 380,
                // resets the field to just 380. The setText call fires this watcher again, but the
                // new text starts with the prefix, so it goes no further.
                if (!s.toString().startsWith(PHONE_PREFIX)) {
                    requireView().findViewById<EditText>(R.id.etPhoneNumber).setText(PHONE_PREFIX)
                    Selection.setSelection(requireView().findViewById<EditText>(R.id.etPhoneNumber).text, requireView().findViewById<EditText>(R.id.etPhoneNumber).text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<TextView>(R.id.btnCommit)?.setOnClickListener {
            val tempPhoneNumber = requireView().findViewById<EditText>(R.id.etPhoneNumber).text.toString()
            val tempName = requireView().findViewById<EditText>(R.id.etName).text.toString()
            if (checkData(tempPhoneNumber, tempName)) {
                lockInterface()
                showProgressDialog(getString(R.string.wait))
                if (context != null) {
                    // Kept in a field so onStop can cancel it. Its result arrives through one of
                    // the RegistrationLoader.RegistrationCallback methods below.
                    registrationLoader = RegistrationLoader(telephoneNumber, name, context!!, this)
                    registrationLoader?.execute()
                }
            } else
                showDialog(getString(R.string.msg_incorrect_data))
        }
    }

    private fun checkData(telNumber: String?, name: String?): Boolean {
        if (!telNumber.isNullOrEmpty() && !name.isNullOrEmpty()) {
            // Besides being non-empty, the number must start with 380 and be exactly 12 characters
            // long. For example, 380501234567 passes, while 38050123456, with 11 characters,
            // fails. The characters are not checked to be digits.
            if (telNumber.startsWith(PHONE_PREFIX) && telNumber.length == 12) {
                this.telephoneNumber = telNumber
                this.name = name
                return true
            }
        }
        return false
    }

    private fun initFont() {
        requireView().findViewById<EditText>(R.id.etPhoneNumber).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<EditText>(R.id.etName).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<TextView>(R.id.btnCommit).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<TextView>(R.id.tvText1).textSize = Settings.getScaledFontSize(2.0f)
        requireView().findViewById<TextView>(R.id.tvText2).textSize = Settings.getScaledFontSize(1.3)
        requireView().findViewById<TextView>(R.id.tvTelephon1).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<TextView>(R.id.tvTelephon2).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<TextView>(R.id.tvTelephon3).textSize = Settings.getScaledFontSize(1.2f)
        requireView().findViewById<TextView>(R.id.tvTelephon4).textSize = Settings.getScaledFontSize(1.2f)
    }

    override fun onStop() {
        // A registration still on its way gets no callback once cancelled, so the form is
        // unlocked and the progress dialog closed here.
        if (registrationLoader?.status == AsyncTask.Status.RUNNING) { unlockInterface(); closeProgressDialog() }
        // Passing false lets doInBackground run to its end instead of interrupting its thread.
        registrationLoader?.cancel(false)
        super.onStop()
    }

    override fun onRegistrationSuccessful(msg: String) {
        closeProgressDialog()
        // The form stays locked after success; the activity is told only through the block passed
        // with the dialog.
        showDialog(msg) { listener?.onRegistrationSuccessful() }
    }

    override fun onRegistrationFailed(msg: String) {
        closeProgressDialog()
        // The block passed with the dialog unlocks the form, so the user can correct the data and
        // try again.
        showDialog(msg) { unlockInterface() }
    }

    override fun onConnectionRejected() {
        closeProgressDialog()
        showDialog(getString(R.string.msg_only_in_format_network)) { unlockInterface() }
    }

    override fun onConnectionError() {
        closeProgressDialog()
        showDialog(getString(R.string.msg_check_internet_connection)) { unlockInterface() }
    }

    /**
     * Only the two text fields are disabled; the button is made non-clickable but keeps its
     * enabled look.
     */
    private fun lockInterface() {
        requireView().findViewById<EditText>(R.id.etPhoneNumber).isEnabled = false
        requireView().findViewById<EditText>(R.id.etPhoneNumber).isClickable = false
        requireView().findViewById<EditText>(R.id.etName).isEnabled = false
        requireView().findViewById<EditText>(R.id.etName).isClickable = false
        requireView().findViewById<TextView>(R.id.btnCommit).isClickable = false
    }

    private fun unlockInterface() {
        requireView().findViewById<EditText>(R.id.etPhoneNumber).isEnabled = true
        requireView().findViewById<EditText>(R.id.etPhoneNumber).isClickable = true
        requireView().findViewById<EditText>(R.id.etName).isEnabled = true
        requireView().findViewById<EditText>(R.id.etName).isClickable = true
        requireView().findViewById<TextView>(R.id.btnCommit).isClickable = true
    }
}
