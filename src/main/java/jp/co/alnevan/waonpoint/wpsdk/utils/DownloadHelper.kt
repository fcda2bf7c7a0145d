/*
 * Saves a file from a URL into the shared Downloads folder as policy.pdf, reporting start, success
 * and failure with short toasts. From Android Q it writes through MediaStore. Below Q it writes a
 * File directly; if WRITE_EXTERNAL_STORAGE is missing, it parks the URL and requests the
 * permission so that a forwarded onRequestPermissionsResult can resume the download. Each download
 * runs on its own thread and holds the activity only weakly.
 */
package jp.co.alnevan.waonpoint.wpsdk.utils

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.StringRes
import jp.co.alnevan.waonpoint.wpsdk.R
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadHelper(activity: Activity) : PermissionHandler {

    companion object {
        /**
         * Marks this helper's permission request, so results for other request codes are ignored.
         */
        private const val REQUEST_CODE = 4001
        private const val DOWNLOAD_FILE_NAME = "policy.pdf"
    }

    /**
     * Weak, so a running download thread does not keep a finished activity alive; each use skips
     * the work once the activity is gone.
     */
    private val weak = WeakReference(activity)
    private val activity get() = weak.get()

    /**
     * URL waiting on the permission prompt; it is set only when permission is missing and is read
     * back in onRequestPermissionsResult.
     */
    private var requestUrl: String? = null

    //region PermissionHandler

    fun downloadRequest(url: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            download(url, mimeType)
            return
        }

        this.activity?.let { activity ->
            val granted = activity.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            LogUtil.debug("Download WRITE_EXTERNAL_STORAGE: $granted")
            if (granted) {
                download(url)
            } else {
                this.requestUrl = url
                activity.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode != REQUEST_CODE) return
        val activity = this.activity ?: return

        // Rechecks the permission on the activity rather than reading grantResults, so it acts on
        // the current grant state.
        if (activity.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.requestUrl?.let { url ->
                download(url)
            }
        } else {
            showMessage(R.string.message_permission_request)
        }
    }

    //endregion

    //region Download

    private fun download(fileUrl: String, mimeType: String) = thread {
        this.activity?.let { activity ->
            var uri: Uri? = null
            try {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, DOWNLOAD_FILE_NAME)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }

                showMessage(R.string.message_download_start)
                val contentResolver = activity.contentResolver
                // A null result from insert fails the !! and lands in the catch, which shows the
                // failure toast.
                uri = contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
                )!!

                contentResolver.openOutputStream(uri)!!.use { outputStream ->
                    URL(fileUrl).openStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                showMessage(R.string.message_download_success)
            } catch (_: Throwable) {
                // Drops the entry left empty or partial by the failed download.
                uri?.let { activity.contentResolver.delete(it, null, null) }
                showMessage(R.string.message_download_failure)
            }
        }
    }

    /**
     * Pre-Q path: writes straight to the public Downloads directory, which relies on
     * WRITE_EXTERNAL_STORAGE being granted.
     */
    private fun download(fileUrl: String) = thread {
        this.activity?.let { activity ->
            try {
                val file = getUniqueFileName(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    DOWNLOAD_FILE_NAME
                )

                // A URL whose connection is not HTTP fails this cast and is reported by the outer
                // catch.
                val connection = URL(fileUrl).openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "GET"
                    showMessage(R.string.message_download_start)
                    connection.connect()
                    // A non-200 reply shows failure without opening the output file, so no file is
                    // created.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        showMessage(R.string.message_download_failure)
                    } else {
                        connection.inputStream.use { inputStream ->
                            FileOutputStream(file).use { fileOutputStream ->
                                inputStream.copyTo(fileOutputStream)
                            }
                        }
                        showMessage(R.string.message_download_success)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                showMessage(R.string.message_download_failure)
            }
        }
    }

    /**
     * Keeps the name if it is free, otherwise appends a counter before the extension: with
     * policy.pdf and policy (1).pdf present, ext is .pdf, the base is policy, and the loop returns
     * policy (2).pdf.
     */
    private fun getUniqueFileName(directory: File, fileName: String): File {
        var resultFileName = fileName
        val ext = "." + resultFileName.substringAfterLast('.', "")
        resultFileName = resultFileName.removeSuffix(ext)
        var file = File(directory, fileName)

        var i: Int = 1
        while (file.exists()) {
            file = File(directory, "${resultFileName} (${i})${ext}")
            i++
        }
        return file
    }

    /**
     * Posts the toast to the UI thread for worker callers, does nothing once the activity is gone,
     * and swallows any error.
     */
    private fun showMessage(@StringRes resId: Int) {
        try {
            this.weak.get()?.let { activity ->
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        activity.getString(resId),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Throwable) {
            // NOP
        }
    }

    //endregion
}
