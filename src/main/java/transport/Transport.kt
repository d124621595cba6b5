/*
 * Reads upload targets inside the store's transaction and describes an upload request.
 */
package transport

import android.database.sqlite.SQLiteDatabase

import java.net.URL

import model.LogBatch

/** A step run in the store's transaction; kind 3 reads every upload target. */
class TransactionStep(val kind: Int) {
    /**
     * Returns every stored name as an UploadTarget in the cursor's order, or an empty list when
     * the table is empty; use closes the cursor even if reading fails.
     */
    fun apply(db: SQLiteDatabase): Any? =
        db.rawQuery("SELECT name FROM upload_targets", null).use { cursor ->
            val targets = ArrayList<UploadTarget>()
            while (cursor.moveToNext()) {
                targets.add(UploadTarget(cursor.getString(0)))
            }
            targets
        }
}

data class UploadTarget(val name: String)

/** A log batch to send to the backend at `url`. */
class UploadRequest(val url: URL, val apiKey: String?, val body: LogBatch)
