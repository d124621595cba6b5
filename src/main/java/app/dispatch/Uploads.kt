/*
 * Schedules uploads per target as AlarmManager broadcasts, one PendingIntent per target, and
 * leaves a target's existing alarm in place unless the call is forced.
 */
package app.dispatch

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock

import persistence.EventDatabase

import transport.UploadTarget

/** Uploads the store's events; TaskDispatcher(uploader, 2) resets the counts after a metrics upload. */
class Uploader(val eventStore: EventDatabase)

/** Hands every stored upload target to the scheduler, under the store's guard. */
class WorkRescheduler(val store: EventDatabase, val scheduler: UploadScheduler, val guard: EventDatabase)

/** Schedules a target's upload as an alarm whose intent carries the attempt number. */
class UploadScheduler(private val context: Context) {
    fun schedule(target: UploadTarget, attempt: Int, force: Boolean) {
        // The target's name goes into the data Uri, for example upload:x, because PendingIntent
        // matching compares action, data and package but not extras, so the attempt alone would
        // not keep two targets' alarms apart.
        val intent = Intent(ACTION).setPackage(context.packageName)
            .setData(Uri.fromParts("upload", target.name, null)).putExtra("attempt", attempt)
        // A target that already has an alarm is left alone unless forced.
        if (!force && PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) {
            return
        }
        // FLAG_UPDATE_CURRENT writes this call's attempt extra into an existing matching
        // PendingIntent instead of keeping the old one.
        val operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // ELAPSED_REALTIME at the current elapsed time makes the alarm due at once without waking
        // the device, and set replaces an earlier alarm that uses the same operation.
        context.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), operation)
    }

    companion object {
        const val ACTION = "app.dispatch.UPLOAD"
    }
}
