/*
 * Adds Activity helpers that check whether a runtime permission is granted and show a long toast
 * from any thread.
 */
package jp.co.alnevan.waonpoint.wpsdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.annotation.StringRes

@SuppressLint("ObsoleteSdkInt")
internal fun Activity.isGranted(permission: String): Boolean {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

//region UI

internal fun Activity.showToast(message: String) {
    // Toasts must be shown on the UI thread, so this posts the work there when called from a
    // worker.
    this.runOnUiThread {
        Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show()
    }
}

internal fun Activity.showToast(@StringRes resId: Int) {
    this.runOnUiThread {
        Toast.makeText(baseContext, this.getString(resId), Toast.LENGTH_LONG).show()
    }
}

//endregion
