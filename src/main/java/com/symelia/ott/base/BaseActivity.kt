/*
 * Gives activities shared helpers: immersive full screen, alert dialogs built from resource ids or
 * plain strings, short toasts, and a partial wake lock that a subclass switches on and off. The
 * resource-id and single-string dialog forms both pass their arguments to the six-argument
 * showDialog, which builds the dialog and focuses its positive button once it is shown. The wake
 * lock field is the only state and is kept between setWakeLockOn calls.
 */
package com.symelia.ott.base

import android.content.Context
import android.content.DialogInterface
import android.os.PowerManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.symelia.ott.R

open class BaseActivity : AppCompatActivity()     {

    private var wakeLock : PowerManager.WakeLock? = null

    fun setFullScreen(){
		val decorView = window.decorView
		// Sticky immersive mode lets a swipe show the system bars for a moment; they hide again on
		// their own without the flags being reset.
		val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
				or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
		decorView.systemUiVisibility = flags
	}

	protected fun showDialog(title: Int, description: Int?, buttonTitle: Int?, buttonAction: (() -> Unit)? = null){
		// A null description or button title becomes an empty string, not null, so the dialog
		// still gets an empty message and a positive button with empty text.
		showDialog(getString(title), if(description != null) getString(description) else "", if(buttonTitle != null) getString(buttonTitle) else "", buttonAction, null, null)
	}

	protected fun showDialog(title: String, buttonAction: (() -> Unit)? = null){
		// The text is shown as the message, with no title, above an OK button.
		showDialog(null, title, getString(R.string.ok), buttonAction, null, null)
	}

	protected fun showMessage(title: Int) {
		showDialog(getString(title), null)
	}

	protected fun showDialog(title: String?, description: String?, positiveTitle: String?, positiveAction: (() -> Unit)?, negativeTitle: String?, negativeAction: (() -> Unit)?){
		val builder = AlertDialog.Builder(this)
		title?.let { builder.setTitle(title) }
		description?.let { builder.setMessage(description) }
		positiveTitle?.let { builder.setPositiveButton(positiveTitle) { _, _ -> positiveAction?.invoke() } }
		negativeTitle?.let { builder.setNegativeButton(negativeTitle) { _, _ -> negativeAction?.invoke() } }
		with(builder.create()) {
			setOnShowListener {
				// Focus moves to the positive button once the dialog is on screen, so a key press
				// confirms it.
				val ok = getButton(DialogInterface.BUTTON_POSITIVE)
				ok.isFocusable = true
				ok.requestFocus()
			}
			show()
		}
	}

	protected fun showToast(msg: String) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
	}

	protected fun setWakeLockOn(enabled: Boolean){
		if(enabled){
			// A lock still held is kept, so a second call does not lose it unreleased.
			if (wakeLock?.isHeld == true) return
			val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
			// A partial wake lock keeps the CPU running even when the screen turns off.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock")
			this.wakeLock?.acquire()
		} else {
			// Releasing a lock that is not held would throw.
			if (wakeLock?.isHeld == true) wakeLock?.release()
		}
	}
}
