/*
 * Foreground service that downloads files from URLs into the shared Downloads collection. start
 * puts the url and the file name into the intent. onStartCommand ignores a URL that is already
 * running, inserts a pending MediaStore row and runs downloadToUri on a new thread.
 * foregroundJobId names the single job whose progress fills the shared notification with id 1;
 * when that job ends, another running job's timer can claim it. Once activeUrls is empty, the
 * service removes its notification and stops.
 */
package jp.co.alnevan.waonpoint.wpsdk.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.MediaStore

import androidx.core.app.NotificationCompat

import java.io.FileOutputStream
import java.net.URL
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

internal class DownloadService : Service() {

    companion object {
        private const val KEY_URL = "key_url"
        private const val KEY_FILE_NAME = "key_file_name"
        private const val notificationChannelId = "wp_sdk_downloading_notification_channel_id"

        /**
         * Because the service is started with startForegroundService, Android requires
         * onStartCommand to call startForeground promptly. The first job does this directly, while
         * later jobs arrive when foregroundJobId is already set.
         */
        fun start(activity: Activity, url: String, fileName: String) {
            val intent = Intent(activity.applicationContext, DownloadService::class.java)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_FILE_NAME, fileName)
            activity.startForegroundService(intent)
        }
    }

    /**
     * Created lazily and registered in onStartCommand only when the system has no channel with
     * this id; IMPORTANCE_LOW posts it without sound.
     */
    private val notificationChannel by lazy {
        NotificationChannel(
            notificationChannelId,
            "アクティブなファイルのダウンロード",
            NotificationManager.IMPORTANCE_LOW
        )
    }
    /**
     * Holds the URLs of running downloads. onStartCommand refuses duplicates, the notification
     * title counts the other entries, and an empty list stops the service. The list is
     * synchronized because download threads remove entries while the main thread adds them.
     */
    private val activeUrls = Collections.synchronizedList(ArrayList<String>())
    @Volatile
    private var foregroundJobId = -1

    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent!!.getStringExtra(KEY_URL)!!
        // A repeat request for a URL that is still downloading returns without starting a second
        // copy.
        if (activeUrls.contains(url)) return START_NOT_STICKY

        activeUrls.add(url)

        val fileName = intent.getStringExtra(KEY_FILE_NAME)!!

        // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until downloadToUri
        // sets it back to 0.
        val uri = contentResolver.insert(
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        )!!

        try {
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // Jobs are told apart by the row id at the end of the uri, e.g. a path ending in
            // "/downloads/42" gives 42.
            val jobId = parseJobId(uri)

            // Only a job that finds no owner calls startForeground here, with a 0% bar (0 of 1);
            // its timer then replaces that bar with real progress.
            if (foregroundJobId == -1) {
                foregroundJobId = jobId
                startForeground(1, createProgressNotification(1, 0))
            }

            thread {
                // onComplete runs on the download thread after both success and failure.
                downloadToUri(jobId, uri, URL(url)) {
                    // Giving up ownership lets the next tick from another running job's timer take
                    // over the notification.
                    if (foregroundJobId == jobId) {
                        foregroundJobId = -1
                    }
                    activeUrls.remove(url)
                    // Foreground and the service end only once no download remains.
                    if (activeUrls.size == 0) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        } catch (_: Exception) {
            // Removes the pending entry and the URL if setup fails before the thread starts.
            contentResolver.delete(uri, null, null)
            activeUrls.remove(url)
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redo the lost downloads.
        return Service.START_NOT_STICKY
    }

    // The last path segment of the inserted MediaStore uri, or 1 if it is not a number
    private fun parseJobId(uri: Uri): Int =
        try {
            uri.path!!.split("/").last().toInt()
        } catch (_: Exception) {
            1
        }

    private fun downloadToUri(jobId: Int, uri: Uri, url: URL, onComplete: () -> Unit) {
        // One timer per job; it is cancelled after the copy whether that copy succeeded or failed.
        val timer = Timer()
        // Any exception while opening, connecting or copying ends in onFailure, which deletes the
        // pending row, so no half-written entry stays in Downloads.
        kotlin.runCatching {
            contentResolver.openFileDescriptor(uri, "w", null).use {
                FileOutputStream(it!!.fileDescriptor).use { fileOutputStream ->
                    val connection = url.openConnection().apply { connect() }
                    // This is -1 when the server sends no length, which makes the notification bar
                    // indeterminate.
                    val contentLength = connection.contentLength

                    // Refresh the progress notification every second while this job owns the foreground
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // The first tick runs at once and then one runs every second; a tick
                            // claims the notification when it has no owner and otherwise does
                            // nothing unless this job owns it.
                            if (foregroundJobId == -1) {
                                foregroundJobId = jobId
                            } else if (foregroundJobId != jobId) return
                            // Progress is the current size of the file written so far, read
                            // through a separate descriptor; e.g. 1 MB written of 4 MB shows 25%.
                            contentResolver.openFileDescriptor(uri, "r", null).use { fd ->
                                startForeground(
                                    1, createProgressNotification(contentLength, fd!!.statSize.toInt())
                                )
                            }
                        }
                    }, 0, 1000)

                    // Copies one byte at a time until read returns -1 at the end of the stream.
                    url.openStream().use { inputStream ->
                        while (true) {
                            val byte = inputStream.read()
                            if (byte == -1) break
                            fileOutputStream.write(byte)
                        }
                    }
                }
            }
            // Runs only after both streams are closed, and clearing IS_PENDING publishes the
            // finished file.
            contentResolver.update(
                uri, ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }, null, null
            )
        }.onFailure {
            contentResolver.delete(uri, null, null)
        }
        // Cancelling before onComplete means no new tick calls startForeground after the job has
        // ended.
        timer.cancel()
        onComplete()
    }

    /**
     * Percent is progress * 100 / total, e.g. 512 of 2048 bytes gives 25%; with 3 active downloads
     * the title adds "(他2件)". Without a total (-1) the bar is indeterminate and no percent is shown.
     */
    private fun createProgressNotification(total: Int, progress: Int): Notification =
        NotificationCompat.Builder(this, notificationChannelId).setContentTitle(
                "ダウンロード中" + if (activeUrls.size > 1) " (他${activeUrls.size - 1}件)" else ""
            ).setContentText(if (total > 0) "${(progress * 100f / total).toInt()}%" else null)
            .setProgress(total, progress, total <= 0)
            .setSmallIcon(android.R.drawable.stat_sys_download).build()

    /**
     * Fetched on each access instead of being stored in a field.
     */
    private val notificationManager: NotificationManager
        get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
