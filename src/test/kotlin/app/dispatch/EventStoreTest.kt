/*
 * Exercises EventDatabase on a Robolectric database with a clock the test moves through now. It
 * covers purging old events, building client metrics, resetting them after an upload, and
 * rescheduling upload targets as alarms.
 */
package app.dispatch

import android.app.AlarmManager
import android.os.SystemClock

import java.time.Duration

import metrics.ClientMetrics
import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.DropReason.REASON_UNKNOWN
import metrics.SourceMetrics
import metrics.TimeWindow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import persistence.EventDatabase

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 1_000_000L
    /**
     * Max event age is 600,000 ms and max storage is 4,096 bytes; the store is created while now
     * is 1,000,000, which seeds the start of the first metrics window.
     */
    private val store = EventDatabase(RuntimeEnvironment.getApplication(), { now }, EventDatabase.Config(600_000, 4096))
    private val db = store.getDatabase()

    /**
     * Returns every row as a list of column strings, so numbers compare as text, such as "400000".
     */
    private fun rows(sql: String) =
        db.rawQuery(sql, null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    @Test
    fun purgeDeletesOnlyEventsOlderThanTheMaxAgeAndCountsThemAsTooOld() {
        for ((transport, ms) in listOf("a" to 399_999L, "a" to 400_000L, "b" to 1L, "b" to 2L)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(transport, ms))
        }
        store.recordDroppedEvents(5, MESSAGE_TOO_OLD, "b")
        // With now at 1,000,000 and a max age of 600,000, the cutoff is 400,000. The events at
        // 399,999, 1 and 2 are older and are deleted, so 3 is returned, while the event at 400,000
        // stays.
        assertEquals(3, store.runGuarded(TaskDispatcher(store, 1)))
        assertEquals(listOf(listOf("400000")), rows("SELECT timestamp_ms FROM events"))
        // Source a gets one MESSAGE_TOO_OLD drop, and b's earlier 5 grows by its 2 purged events
        // to 7.
        assertEquals(listOf(listOf("a", "1", "1"), listOf("b", "1", "7")), rows("SELECT * FROM log_event_dropped ORDER BY log_source"))
    }

    @Test
    fun metricsGroupTheCountsBySourceSinceTheLastUpload() {
        store.recordDroppedEvents(3, MESSAGE_TOO_OLD, "a")
        store.recordDroppedEvents(2, REASON_UNKNOWN, "a")
        store.recordDroppedEvents(1, MESSAGE_TOO_OLD, "b")
        now = 2_000_000
        // The window runs from the creation stamp of 1,000,000 to now, 2,000,000.
        val metrics = store.runGuarded(TaskDispatcher(store, 0)) as ClientMetrics
        assertEquals(TimeWindow(1_000_000, 2_000_000), metrics.timeWindow)
        assertEquals(
            setOf(SourceMetrics("a", mapOf(MESSAGE_TOO_OLD to 3L, REASON_UNKNOWN to 2L)), SourceMetrics("b", mapOf(MESSAGE_TOO_OLD to 1L))),
            metrics.sourceMetrics.toSet(),
        )
        assertEquals(listOf(4096L, store.context.packageName), listOf(metrics.globalMetrics!!.maxCacheSizeBytes, metrics.appNamespace))
        // The file size depends on the platform's SQLite layout, so only a positive value is
        // checked.
        assertTrue(metrics.globalMetrics!!.currentCacheSizeBytes > 0)
    }

    @Test
    fun resetClearsTheCountsAndStampsTheUploadTime() {
        store.recordDroppedEvents(3, MESSAGE_TOO_OLD, "a")
        now = 3_000_000
        // Kind 2 on the Uploader is expected to clear the counts and stamp 3,000,000 as the last
        // upload, so the next window starts there.
        store.runGuarded(TaskDispatcher(Uploader(store), 2))
        now = 4_000_000
        // globalMetrics and appNamespace are blanked, so only the window and the empty source list
        // are compared.
        assertEquals(
            ClientMetrics(TimeWindow(3_000_000, 4_000_000), emptyList(), null, ""),
            (store.runGuarded(TaskDispatcher(store, 0)) as ClientMetrics).copy(globalMetrics = null, appNamespace = ""),
        )
    }

    @Test
    fun reschedulingSchedulesEachStoredTargetOnce() {
        val alarms = shadowOf(store.context.getSystemService(AlarmManager::class.java))
        val runner = CallbackRunner(WorkRescheduler(store, UploadScheduler(store.context), store), 0)
        runner.run()
        // With no stored targets, nothing is scheduled.
        assertEquals(0, alarms.scheduledAlarms.size)
        for (target in listOf("x", "y")) db.execSQL("INSERT INTO upload_targets VALUES (?)", arrayOf(target))
        runner.run()
        val scheduledAt = SystemClock.elapsedRealtime()
        // A minute later the targets are run again; still two alarms with the first trigger time
        // show that each target keeps a single alarm.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        runner.run()
        assertEquals(
            listOf(Triple("upload:x", 1, scheduledAt), Triple("upload:y", 1, scheduledAt)),
            alarms.scheduledAlarms
                .map { shadowOf(it.operation).savedIntent.run { Triple(dataString, getIntExtra("attempt", 0), it.triggerAtTime) } }
                .sortedBy { it.first },
        )
    }
}
