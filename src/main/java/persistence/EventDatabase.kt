/*
 * Owns the SQLite file events.db and everything other code reads from it. onCreate builds the four
 * tables once, and recordDroppedEvents upserts counts. runGuarded wraps a task in one transaction,
 * and inTransaction uses it to hand a TransactionStep the open database.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import callbacks.RowCallback

import metrics.DropReason

import sync.GuardedTask

import transport.TransactionStep

/** The event store on SQLite: events, dropped-event counts, the metrics state and upload targets. */
class EventDatabase(
    val context: Context,
    val clock: Clock,
    val config: Config,
) : SQLiteOpenHelper(context, "events.db", null, 1) {
    fun interface Clock {
        fun getTime(): Long
    }

    /**
     * maxStorageBytes is reported as GlobalMetrics.maxCacheSizeBytes.
     */
    class Config(val maxEventAgeMs: Long, val maxStorageBytes: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        /**
         * Seeding the single state row with the creation time gives the first metrics window its
         * start, and gives the metrics read exactly one row to find.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
        db.execSQL("CREATE TABLE upload_targets (name TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Adds count to the source's count for the reason. */
    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String) {
        // An existing (log_source, reason) row is increased rather than replaced: recording 5 and
        // then 2 for the same pair leaves 7.
        getDatabase().execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.number, count),
        )
    }

    /**
     * The step runs on the same connection that runGuarded's transaction is open on, since
     * getDatabase returns the helper's writable database.
     */
    fun inTransaction(step: TransactionStep): Any? = runGuarded { step.apply(getDatabase()) }

    /** Runs the task in one transaction, which commits only when the task returns. */
    fun runGuarded(task: GuardedTask): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            // If the task throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // work back, after which the exception reaches the caller.
            val result = task.perform()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** Hands the cursor to the callback and closes it. */
        fun readCursor(cursor: Cursor, callback: RowCallback): Any? = cursor.use { callback.apply(it) }
    }
}
