/*
 * Builds a ClientMetrics snapshot from a cursor over the dropped-event rows: the rows are grouped
 * into the shared counts map, and the builder then gets one SourceMetrics per source, a time
 * window and the database file's size.
 */
package callbacks

import android.database.Cursor
import android.database.DatabaseUtils

import java.io.File

import metrics.ClientMetricsBuilder
import metrics.DropReason
import metrics.GlobalMetrics
import metrics.SourceMetrics
import metrics.TimeWindow

import persistence.EventDatabase

/**
 * Kind 3 reads (log_source, reason, count) rows into client metrics: the counts grouped by source
 * in `counts`, the window since the last metrics upload, and the store's size.
 */
class RowCallback(
    val store: EventDatabase,
    val counts: HashMap<Any, Any>,
    val builder: ClientMetricsBuilder,
    val kind: Int,
) {
    fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val reasons = counts.getOrPut(cursor.getString(0)) { LinkedHashMap<DropReason, Long>() } as MutableMap<DropReason, Long>
            // An unknown reason number falls to REASON_UNKNOWN, and a later row that maps to the
            // same reason for a source replaces the earlier count.
            reasons[DropReason.forNumber(cursor.getInt(1))] = cursor.getLong(2)
        }
        @Suppress("UNCHECKED_CAST")
        counts.forEach { (source, reasons) -> builder.sourceMetrics.add(SourceMetrics(source as String, reasons as Map<DropReason, Long>)) }
        val db = store.getDatabase()
        // longForQuery reads the first column of the first row, which is the stamp seeded when the
        // table was created; with a store created at 1,000,000 and read at 2,000,000, the window
        // runs from 1,000,000 to 2,000,000.
        val lastUpload = DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        builder.timeWindow = TimeWindow(lastUpload, store.clock.getTime())
        builder.globalMetrics = GlobalMetrics(File(db.path).length(), store.config.maxStorageBytes)
        builder.appNamespace = store.context.packageName
        return builder.build()
    }
}
