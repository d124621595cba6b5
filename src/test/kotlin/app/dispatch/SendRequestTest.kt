/*
 * Sends real HTTP requests through TaskDispatcher(CctBackend(5000), 0).sendRequest. It checks both
 * what the server receives and the HttpResponse built from the server's answer.
 */
package app.dispatch

import backend.CctBackend
import backend.HttpResponse

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import model.LogBatch
import model.LogRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import transport.UploadRequest

/** Uploads to a local server on 127.0.0.1, which `respond` answers. */
@RunWith(RobolectricTestRunner::class)
class SendRequestTest {
    /**
     * Swapped per case; the server's one context hands every request to whatever respond holds at
     * that moment.
     */
    private var respond: (HttpExchange) -> Unit = { reply(it, 200, "{}") }
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { respond(it) }
        start()
    }
    private val batch = LogBatch(listOf(LogRequest("source", listOf("event"))))

    @After
    fun stop() = server.stop(0)

    private fun send(body: LogBatch, apiKey: String? = null) =
        TaskDispatcher(CctBackend(5000), 0).sendRequest(UploadRequest(URL("http://127.0.0.1:${server.address.port}/log"), apiKey, body))

    private fun reply(exchange: HttpExchange, code: Int, body: String = "", gzip: Boolean = false) {
        val bytes = ByteArrayOutputStream().also { out -> (if (gzip) GZIPOutputStream(out) else out).use { it.write(body.toByteArray()) } }.toByteArray()
        if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
        // A length of -1 tells HttpServer there is no body, as for the 302; a length of 0 would
        // mean a chunked body.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Test
    fun okAnswersGiveTheServersWait() {
        var received = ""
        respond = {
            received = it.requestHeaders.getFirst("X-Goog-Api-Key") + " " + GZIPInputStream(it.requestBody).reader().readText()
            reply(it, 200, """{"nextRequestWaitMillis":"1500"}""", gzip = true)
        }
        // The request is expected to be gzipped with the key in X-Goog-Api-Key, and the wait given
        // as the string "1500" still parses to 1500.
        assertEquals(HttpResponse(200, null, 1500), send(batch, "key"))
        assertEquals("""key {"logRequest":[{"logSource":"source","logEvent":["event"]}]}""", received)
        respond = { reply(it, 200, """{"nextRequestWaitMillis":20}""") }
        assertEquals(HttpResponse(200, null, 20), send(batch))
    }

    @Test
    fun otherAnswersAndFailuresComeBackAsCodes() {
        respond = {
            it.responseHeaders.add("Location", "http://127.0.0.1/next")
            reply(it, 302)
        }
        // A redirect gives its Location as redirectUrl and a wait of 0.
        assertEquals(HttpResponse(302, URL("http://127.0.0.1/next"), 0), send(batch))
        respond = { reply(it, 500, "{}") }
        assertEquals(HttpResponse(500, null, 0), send(batch))
        // A batch with a plain Any() event is expected to come back as 400.
        assertEquals(HttpResponse(400, null, 0), send(LogBatch(listOf(LogRequest("source", listOf(Any()))))))
        server.stop(0)
        // With the server stopped, the failed connection is expected to come back as 500.
        assertEquals(HttpResponse(500, null, 0), send(batch))
    }
}
