package jp.co.alnevan.waonpoint.wpsdk.utils

/**
 * Takes the permission results that the activity receives.
 */
interface PermissionHandler {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
