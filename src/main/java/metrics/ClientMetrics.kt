/*
 * Holds the metrics report read from the event store. ClientMetricsBuilder is filled field by
 * field, and build turns it into ClientMetrics. DropReason maps stored reason numbers back to enum
 * values.
 */
package metrics

/** Dropped-event counts per source and reason over a time window, with the store's size. */
data class ClientMetrics(
    val timeWindow: TimeWindow?,
    val sourceMetrics: List<SourceMetrics>,
    val globalMetrics: GlobalMetrics?,
    val appNamespace: String,
)

data class TimeWindow(val startMs: Long, val endMs: Long)

data class SourceMetrics(val logSource: String, val droppedEvents: Map<DropReason, Long>)

data class GlobalMetrics(val currentCacheSizeBytes: Long, val maxCacheSizeBytes: Long)

class ClientMetricsBuilder {
    var timeWindow: TimeWindow? = null
    var sourceMetrics: MutableList<SourceMetrics> = ArrayList()
    var globalMetrics: GlobalMetrics? = null
    var appNamespace = ""

    /**
     * The list is passed as it is, without a copy, so later adds to sourceMetrics also appear in
     * an already built ClientMetrics.
     */
    fun build() = ClientMetrics(timeWindow, sourceMetrics, globalMetrics, appNamespace)
}

/** Why events were dropped; the store keeps the number. */
enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    ;

    companion object {
        fun forNumber(number: Int) = entries.firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}
