/*
 * Configures the JSON form of an upload: a LogBatch becomes an object with a logRequest array, and
 * each LogRequest becomes an object with logSource and logEvent.
 */
package backend

import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.FieldDescriptor
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.json.JsonDataEncoderBuilder

import java.net.URL

import model.LogBatch
import model.LogRequest

/** The log upload backend: its read timeout and the JSON encoder of a LogBatch. */
class CctBackend(val readTimeout: Int) {
    /**
     * Built once per backend instance; nested values such as event strings use the encoder's
     * built-in handling, giving for one source and one event
     * {"logRequest":[{"logSource":"source","logEvent":["event"]}]}.
     */
    val dataEncoder: DataEncoder =
        JsonDataEncoderBuilder()
            .registerEncoder(LogBatch::class.java, ObjectEncoder<LogBatch> { batch, ctx -> ctx.add(FieldDescriptor.of("logRequest"), batch.logRequests) })
            .registerEncoder(
                LogRequest::class.java,
                ObjectEncoder<LogRequest> { request, ctx -> ctx.add(FieldDescriptor.of("logSource"), request.logSource).add(FieldDescriptor.of("logEvent"), request.events) },
            ).build()
}

/** The backend's answer: its status, where it redirects to, and how long to wait. */
data class HttpResponse(val code: Int, val redirectUrl: URL?, val waitMillis: Long)
