/*
 * Models an upload's body as a LogBatch of per-source LogRequests, and reads the server's JSON
 * answer.
 */
package model

import java.io.Reader

import org.json.JSONObject

/** The log requests sent in one upload, each a source's events. */
class LogBatch(val logRequests: List<LogRequest>)

class LogRequest(val logSource: String, val events: List<Any>)

/** The server's answer: how long to wait before the next request, 0 when it names none. */
class LogResponse(val waitMillis: Long) {
    companion object {
        /**
         * The whole reader is read to text first, and optLong also accepts a numeric string such
         * as "1500".
         */
        fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0))
    }
}
