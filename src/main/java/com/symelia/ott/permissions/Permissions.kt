package com.symelia.ott.permissions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import com.symelia.ott.R
import com.symelia.ott.main.MainActivity

object Permissions {

    fun requestPermissions(context: Activity) {
        requestPermissionOverlay(context)
    }

    /**
     * Returns true on versions below M, where no runtime grant exists, or when overlays are
     * already allowed. False means a dialog is showing and the result arrives later in
     * onActivityResult with request code MainActivity.REQUEST_OVERLAY_PERMISSION.
     */
    fun requestPermissionOverlay(context: Activity): Boolean {
        val dialog = AlertDialog.Builder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                dialog.setTitle(context.getString(R.string.permission))
                dialog.setMessage(context.getString(R.string.get_overlay_permission))
                dialog.setPositiveButton(context.resources.getString(R.string.allow)) { dialogInterface, _ ->
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"))
                    context.startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION)
                    dialogInterface?.dismiss()
                }
                dialog.show()
                return false
            }
        }
        return true
    }
}
