/*
 * Gives fragments the same dialog and toast helpers as the activity base, plus a blocking progress
 * dialog and a fatal-error dialog that finishes the host activity. Dialogs are built only while
 * the fragment has an activity; otherwise they are skipped without notice. The progress dialog is
 * the only state: showProgressDialog replaces it and closeProgressDialog dismisses it.
 */
package com.symelia.ott.base

import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.symelia.ott.R

open class BaseFragment : Fragment() {

    private var progressDialog: ProgressDialog? = null

    /**
     * Always returns false, and subclasses cannot override it because it is not open.
     */
    fun onBackPressed() = false

    fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    protected fun showDialog(title: Int, description: Int?, buttonTitle: Int?, buttonAction: (() -> Unit)? = null){
        // As in the activity helper, null ids become empty strings, which gives an empty message
        // and a positive button with empty text.
        showDialog(getString(title), if(description != null) getString(description) else "", if(buttonTitle != null) getString(buttonTitle) else "", buttonAction, null, null)
    }

    protected fun showDialog(title: String, buttonAction: (() -> Unit)? = null){
        showDialog(null, title, getString(R.string.ok), buttonAction, null, null)
    }

    fun showMessage(title: String) {
        showDialog(title, null)
    }

    protected fun showDialog(title: String?, description: String?, positiveTitle: String?, positiveAction: (() -> Unit)?, negativeTitle: String?, negativeAction: (() -> Unit)?){
        // With no attached activity the builder is null, so every later step is skipped and
        // nothing is shown.
        val builder = activity?.let { AlertDialog.Builder(it) }
        if(builder != null && title != null) builder.setTitle(title)
        if(builder != null && description != null) builder.setMessage(description)
        if(builder != null && positiveTitle != null) builder.setPositiveButton(positiveTitle) { _, _ -> positiveAction?.invoke() }
        if(builder != null && negativeTitle != null) builder.setNegativeButton(negativeTitle) { _, _ -> negativeAction?.invoke() }
        builder?.apply {
            create().apply {
                setOnShowListener {
                    val ok = getButton(DialogInterface.BUTTON_POSITIVE)
                    ok.isFocusable = true
                    ok.requestFocus()
                }
                show()
            }
        }
    }

    fun showProgressDialog(msg : String ) {
        // A dialog still shown is dismissed before it is replaced, so closeProgressDialog always
        // closes the one on screen.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(msg)
        // Because it is not cancelable, back presses and outside taps do not close it; only
        // closeProgressDialog or another showProgressDialog call does.
        progressDialog?.setCancelable(false)
        progressDialog?.show()
    }

    fun showProgressDialog(res : Int ) {
        showProgressDialog(getString(res))
    }

    fun closeProgressDialog() {
        // The reference is kept after dismissing, so calling this again just dismisses the same
        // dialog again.
        progressDialog?.dismiss()
    }

    fun fatalError(){
        // Pressing the dialog's OK button finishes the host activity.
        showDialog(getString(R.string.fatal_error)) { activity?.finish() }
    }

    protected fun setFullScreen(){
        // Does nothing when the host activity is not a BaseActivity.
        if(activity is BaseActivity) (activity as BaseActivity).setFullScreen()
    }

    protected fun getColor(color: Int): Int {
        return ResourcesCompat.getColor(resources, color, null)
    }

    protected fun getDrawable(drawableID: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, drawableID, null)
    }
}
