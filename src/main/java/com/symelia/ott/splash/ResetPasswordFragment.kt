/*
 * A password-reset screen that checks a new password as it is typed, sends it through
 * ResetPasswordLoader when it passes, and reports the result in an alert. One text watcher on both
 * fields keeps a strength label and a match label current. The change button runs the same checks
 * again before sending. Listener callbacks close the progress dialog and show an alert that leaves
 * the screen by default. A five-minute countdown starts with the view and leaves the screen at
 * zero, and its job is cancelled in onDestroyView and onDetach.
 */
package com.symelia.ott.splash

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResetPasswordFragment : BaseFragment(), ResetPasswordLoader.Listener {

    private lateinit var newPassword: EditText
    private lateinit var repeatPassword: EditText
    /**
     * Holds the countdown so the lifecycle methods can cancel it; it stays null until initProgress
     * runs.
     */
    private var jobTimer: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reset_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initProgress(view)
        initView(view)
    }

    private fun initView(view: View) {
        newPassword = view.findViewById(R.id.new_password_edit_text)
        repeatPassword = view.findViewById(R.id.repeat_password_edit_text)
        newPassword.requestFocus()
        val passwordLevel: TextView = view.findViewById(R.id.password_level)
        val passwordConfirm: TextView = view.findViewById(R.id.confirm_password_text_view)
        // Both fields share this watcher, so an edit in either field refreshes both labels.
        val editTextListener = object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                val newPasswordString = newPassword.text.toString().trim()
                val repeatPasswordString = repeatPassword.text.toString().trim()
                // Both sides are trimmed, so values that differ only in outer spaces count as
                // matching, and two empty fields also show success.
                if (newPasswordString == repeatPasswordString) {
                    passwordConfirm.setTextColor(getColor(R.color.format_green))
                    passwordConfirm.text = getString(R.string.confirm_password_success)
                } else {
                    passwordConfirm.setTextColor(Color.RED)
                    passwordConfirm.text = getString(R.string.confirm_password_failed)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Strength always reads the trimmed new-password field, even when the edit was in
                // the repeat field.
                val newPasswordString = newPassword.text.toString().trim()
                if (checkNewPassword(newPasswordString.toCharArray())) {
                    passwordLevel.text = getString(R.string.strong)
                    passwordLevel.setTextColor(getColor(R.color.format_green))
                } else {
                    passwordLevel.text = getString(R.string.easy)
                    passwordLevel.setTextColor(Color.RED)
                }
            }
        }
        newPassword.addTextChangedListener(editTextListener)
        repeatPassword.addTextChangedListener(editTextListener)
        view.findViewById<TextView>(R.id.change_password).setOnClickListener {
            // Raw texts are passed here; changePassword does the trimming.
            changePassword(newPassword.text.toString(), repeatPassword.text.toString())
        }
    }

    private fun changePassword(newPassword: String, repeatPassword: String) {
        // Needs a strong password and matching trimmed fields, and sends the trimmed password.
        // Otherwise nothing is sent.
        if (checkNewPassword(newPassword.trim().toCharArray()) && newPassword.trim() == repeatPassword.trim()) {
            showProgressDialog(getString(R.string.wait))
            // The trimmed repeat value is sent; the check above makes it equal to the trimmed new
            // value.
            ResetPasswordLoader(this).changePassword(repeatPassword.trim())
        } else {
            // A null action keeps the user on this screen after a failed check.
            sendAlert(getString(R.string.change_password_alert), getString(R.string.requires_new_password), null)
        }
    }

    override fun changePasswordSuccess() {
        closeProgressDialog()
        sendAlert(
            getString(R.string.change_password_alert),
            getString(R.string.change_password_success)
        )
    }

    override fun changePasswordFailed() {
        closeProgressDialog()
        sendAlert(getString(R.string.change_password_alert), getString(R.string.change_password_failed))
    }

    // By default, leaves the screen once the alert is dismissed.
    fun sendAlert(
        title: String,
        message: String,
        action: (() -> Unit)? = { requireActivity().onBackPressed() }
    ) {
        val alert = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { action?.invoke() }
        val dialog = alert.create()
        // Puts focus on the OK button as soon as the dialog appears.
        dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus() }
        dialog.show()
    }

    // Five-minute countdown; leaves the screen when it runs out.
    private fun initProgress(view: View) {
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBarResetPassword).apply {
            // The bar counts remaining seconds: 300 at the start, falling by one each tick.
            max = 5 * 60
            progress = max
        }
        val progressText = view.findViewById<TextView>(R.id.progressBarText).apply {
            text = "5:00"
        }
        // This scope is not tied to the fragment's lifecycle, so the countdown stops only through
        // jobTimer.cancel().
        val scopeProgressBar = CoroutineScope(Dispatchers.Default)
        jobTimer = scopeProgressBar.launch {
            for (minute in 4 downTo 0) {
                for (second in 59 downTo 0) {
                    // After the first 1-second delay, minute 4 and second 59 give progress 4*60+59
                    // = 299 and text "4:59". After the 300th delay the values are 0 and "0:00",
                    // and the screen is left.
                    delay(1000)
                    // UI changes run on the main thread as child coroutines of jobTimer, so
                    // cancelling jobTimer also cancels any update not yet run.
                    launch(Dispatchers.Main) {
                        val nextProgress = if (minute > 0) minute * 60 + second else second
                        progressBar.progress = nextProgress
                        progressText.text = "$minute:${second.toString().padStart(2, '0')}"
                        if (minute == 0 && second == 0) {
                            requireActivity().onBackPressed()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // The countdown updates this view; a view made again starts its own.
        jobTimer?.cancel()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Cancelling a job that is already cancelled has no effect, so a second call here is
        // harmless.
        jobTimer?.cancel()
        super.onDetach()
    }

    /**
     * Needs at least 8 characters of any kind, with at least one uppercase letter, one lowercase
     * letter and one digit. For example, "Abcdefg1" passes, while "abcdefg1" fails because it has
     * no uppercase letter.
     */
    fun checkNewPassword(charArray: CharArray): Boolean {
        var upper = false
        var lower = false
        var digit = false
        charArray.forEach {
            if (it.isUpperCase()) upper = true
            if (it.isLowerCase()) lower = true
            if (it.isDigit()) digit = true
        }
        return upper && lower && digit && charArray.size >= 8
    }
}
