/*
 * Posts notifications on a single "downloads" channel to report whether a file save succeeded,
 * using ids from NotificationIdManager. init must run first so the channel exists before either
 * notification is shown. A success notification shows the file's display name read from its
 * content URI and opens the file when tapped, through a one-shot PendingIntent. A failure
 * notification shows only the given name and does nothing when tapped.
 */
package hu.drareto.smsclient.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.app.NotificationManagerCompat
import hu.drareto.smsclient.R

object NotificationUtils {
    private const val CHANNEL_ID_DOWNLOADS = "downloads"

    fun showNotificationFileSaved(context: Context, uri: Uri) {
        // The same id is used for notify and as the PendingIntent request code, so each
        // notification gets its own pending intent instead of replacing an earlier one.
        val id = NotificationIdManager.from(context).getNextFreeId()
        val notification = Notification.Builder(context, CHANNEL_ID_DOWNLOADS)
            .setContentTitle(getFileName(context, uri))
            .setContentText("File saved.")
            .setSmallIcon(R.drawable.ic_drareto)
            .setColor(context.getColor(R.color.red))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(createIntentOpenFile(context, uri, id))
            .setAutoCancel(true)
            .build()

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(id, notification)
    }

    fun showNotificationFileSaveFailed(context: Context, fileName: String) {
        val id = NotificationIdManager.from(context).getNextFreeId()
        val notification = Notification.Builder(context, CHANNEL_ID_DOWNLOADS)
            .setContentTitle(fileName)
            .setContentText("File save failed.")
            .setSmallIcon(R.drawable.ic_drareto)
            .setColor(context.getColor(R.color.red))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(id, notification)
    }

    private fun createIntentOpenFile(context: Context, uri: Uri, requestCode: Int): PendingIntent {
        val target = Intent(Intent.ACTION_VIEW)
        // The MIME type comes from the provider, so the viewer activity is chosen by the saved
        // file's type.
        target.setDataAndType(uri, context.contentResolver.getType(uri))

        // Lets the receiving app read the URI, which the FileProvider URIs from saveFile need.
        target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        return PendingIntent.getActivity(
            context,
            requestCode,
            target,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun getFileName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, null, null, null, null)?.use {
            // The display name comes from the first row of the provider's result. A missing column
            // throws through getColumnIndexOrThrow.
            val index = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            return it.getString(index)
        }
        // A null cursor ends the notification build with this exception, so
        // showNotificationFileSaved posts nothing.
        throw IllegalStateException("The underlying content provider returned null.")
    }

    fun init(context: Context) {
        createNotificationChannelDownloads(context)
    }

    private fun createNotificationChannelDownloads(context: Context) {
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID_DOWNLOADS, "Downloads", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
