/*
 * Bundles many callback interfaces into one class: kind selects the branch to take, and target is
 * cast to the type that branch needs. perform runs event-store maintenance inside SQLite
 * transactions or reschedules uploads. sendRequest posts a gzip JSON body over HttpURLConnection
 * and maps failures to status codes. onMethodCall answers Flutter channel calls for permissions
 * and for screening settings kept in SharedPreferences, and the other overrides forward to
 * Firebase, Sentry or Flutter helpers. Methods serving several kinds fall to their else branch for
 * any kind not named, so a mismatched kind and target fails with ClassCastException.
 */
package app.dispatch

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.util.Log
import android.view.View

import backend.CctBackend
import backend.HttpResponse

import callbacks.RowCallback

import com.callmapp.callm_app.MainActivity
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException

import compat.RoleRequests

import handlers.ResultHandler

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.util.ViewUtils
import io.sentry.Hint
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutter
import io.sentry.util.HintUtils
import io.sentry.util.LogUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import metrics.ClientMetricsBuilder
import metrics.DropReason

import model.LogResponse

import persistence.EventDatabase

import sync.GuardedTask

import transport.TransactionStep
import transport.UploadRequest
import transport.UploadTarget

class TaskDispatcher(
    val target: Any,
    val kind: Int,
) : GuardedTask,
    OnSuccessListener<Any?>,
    ViewUtils.ViewVisitor,
    BasicMessageChannel.MessageHandler<Any>,
    OnCompleteListener<Void>,
    ScopeCallback,
    SentryOptions.BeforeSendReplayCallback,
    HintUtils.SentryHintFallback,
    Scope.IWithPropagationContext,
    MethodChannel.MethodCallHandler {
    /**
     * Each branch that touches the database begins a transaction, marks it successful only after
     * all of its work, and ends it in finally, so a throw rolls back everything done so far.
     */
    override fun perform(): Any? {
        when (kind) {
            0 -> {
                val store = target as EventDatabase

                // The builder starts with empty source metrics and an empty namespace. RowCallback
                // kind 3 fills the builder and the map from each log_event_dropped row, and
                // readCursor's result is returned once the transaction is marked successful.
                val builder = ClientMetricsBuilder()
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val logEventDropped = HashMap<Any, Any>()
                val db = store.getDatabase()
                db.beginTransaction()
                try {
                    val metrics = EventDatabase.readCursor(
                        db.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        RowCallback(store, logEventDropped, builder, 3),
                    )
                    db.setTransactionSuccessful()
                    return metrics
                } finally {
                    db.endTransaction()
                }
            }

            1 -> {
                val store = target as EventDatabase

                // The cutoff is in milliseconds: with the clock at 1,000,000 and maxEventAgeMs at
                // 600,000, events stamped below 400,000 count as too old.
                val threshold = store.clock.getTime() - store.config.maxEventAgeMs
                val db = store.getDatabase()
                db.beginTransaction()
                try {
                    // The same argument array feeds both the count query and the delete, so both
                    // use one cutoff.
                    val args = arrayOf(threshold.toString())
                    val cursor: Cursor =
                        db.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args,
                        )
                    try {
                        // Each row gives one transport's count of expired events, which is
                        // recorded as MESSAGE_TOO_OLD before those rows are deleted.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transport = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transport)
                        }
                    } finally {
                        cursor.close()
                    }
                    // Returns the number of rows deleted; the drop records and the delete commit
                    // together or not at all.
                    val deleted =
                        db.delete("events", "timestamp_ms < ?", args)
                    db.setTransactionSuccessful()
                    return deleted
                } finally {
                    db.endTransaction()
                }
            }

            2 -> {
                val store = (target as Uploader).eventStore
                val db = store.getDatabase()
                db.beginTransaction()
                try {
                    // Clears the dropped-event counts and stamps the current time as the last
                    // metrics upload in one transaction, so neither change lands alone.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime(),
                    ).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }

            else -> {
                // Reached from CallbackRunner kind 0 and by any other kind not named above. It
                // reads upload targets in a store transaction and schedules each one with the
                // arguments 1 and false.
                val rescheduler = target as WorkRescheduler
                val uploadTargets =
                    rescheduler.store.inTransaction(TransactionStep(3)) as Iterable<UploadTarget>
                val iterator = uploadTargets.iterator()
                while (iterator.hasNext()) {
                    val uploadTarget = iterator.next()
                    rescheduler.scheduler.schedule(uploadTarget, 1, false)
                }
                return null
            }
        }
    }

    override fun accept(propContext: PropagationContext) {
        (target as IScope).propagationContext = PropagationContext()
    }

    @Throws(IOException::class)
    fun sendRequest(request: UploadRequest): HttpResponse {
        val cct = target as CctBackend
        val url = request.url
        Logging.i("CctTransportBackend", "Making request to: %s", url)
        val conn = url.openConnection() as HttpURLConnection
        // Connecting times out after 30,000 ms, while the read timeout comes from the backend.
        conn.connectTimeout = 30000
        conn.readTimeout = cct.readTimeout
        conn.doOutput = true
        // Redirects are not followed, so a 301, 302 or 307 comes back below with its Location
        // header for the caller to act on.
        conn.instanceFollowRedirects = false
        conn.setRequestMethod("POST")
        conn.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the request carries one.
        val apiKey = request.apiKey
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // ConnectException and UnknownHostException are IOException subclasses and must stay above
        // the IOException catch. A failure to connect is reported as 500, while encoding or other
        // write failures become 400, all with a zero wait.
        try {
            // The body is encoded through gzip into the request stream; use closes both streams,
            // which finishes the gzip trailer before the response is read.
            conn.getOutputStream().use { os ->
                GZIPOutputStream(os).use { gzip ->
                    cct.dataEncoder.encode(
                        request.body,
                        BufferedWriter(OutputStreamWriter(gzip)),
                    )
                }
            }
        } catch (e: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0)
        } catch (e: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0)
        }

        // Reading the status code waits for the server's reply to the body just written.
        val code = conn.getResponseCode()
        Logging.i("CctTransportBackend", "Status Code: %d", code)
        Logging.d("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        Logging.d(
            "CctTransportBackend",
            "Content-Encoding: %s",
            conn.getHeaderField("Content-Encoding"),
        )

        // Redirect codes return the Location header as a URL with a zero wait; any other non-200
        // code returns just the code.
        if (code == HttpURLConnection.HTTP_MOVED_TEMP ||
            code == HttpURLConnection.HTTP_MOVED_PERM ||
            code == 307
        ) {
            val loc = conn.getHeaderField("Location")
            return HttpResponse(code, URL(loc), 0)
        }
        if (code != HttpURLConnection.HTTP_OK) {
            return HttpResponse(code, null, 0)
        }
        // On 200 the body is decompressed only when the response declares gzip, then parsed for
        // waitMillis, which becomes the response's wait value. Both streams are closed by use.
        conn.getInputStream().use { inputStream ->
            val input: InputStream =
                if ("gzip" == conn.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            var nextMs: Long = 0
            input.use { s ->
                nextMs = LogResponse
                    .parse(BufferedReader(InputStreamReader(s)))
                    .waitMillis
            }
            return HttpResponse(code, null, nextMs)
        }
    }

    /**
     * The target map, the replay and the hint go to SentryFlutter, whose result becomes this
     * callback's return value.
     */
    override fun execute(replay: SentryReplayEvent, hint: Hint): SentryReplayEvent? =
        SentryFlutter.a(target as Map<*, *>, replay, hint)

    override fun onComplete(task: Task<Void>) {
        when (kind) {
            // Kind 12 expects a VoidResult target and every other kind a Result; either one goes
            // with the task to the plugin helper.
            12 ->
                FlutterFirebaseCorePlugin.h(
                    target as GeneratedAndroidFirebaseCore.VoidResult,
                    task,
                )
            else ->
                FlutterFirebaseCorePlugin.o(
                    target as GeneratedAndroidFirebaseCore.Result,
                    task,
                )
        }
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        when (kind) {
            // Kind 10 routes the message to the GenerateInterfaces handler, and any other kind to
            // the MultiFactoResolverHostApi handler.
            10 -> GeneratedAndroidFirebaseAuth.GenerateInterfaces.a(
                target as GeneratedAndroidFirebaseAuth.GenerateInterfaces,
                message,
                reply,
            )
            else -> GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi.e(
                target as GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi,
                message,
                reply,
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        // Each branch either answers result directly or stores it on the activity for a reply
        // outside this method; unknown method names get notImplemented.
        when (call.method) {
            "request_notifications" -> {
                // Request POST_NOTIFICATIONS permission for Android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        result.success(true)
                    } else {
                        // Storing the result replaces any earlier one still waiting, so only the
                        // latest request can be answered through pendingResult.
                        activity.pendingResult = result
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            activity.notificationPermissionRequestCode,
                        )
                    }
                } else {
                    // Below Android 13 there is no runtime notification permission, so this
                    // reports true at once.
                    result.success(true)
                }
            }

            "request_microphone_permission" -> {
                activity.pendingResult = result
                activity.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    activity.permissionRequestCode,
                )
            }

            "request_call_screening" -> {
                try {
                    val rm = activity.getSystemService(RoleManager::class.java)
                    // A missing RoleManager or an already held role reports true without asking;
                    // any exception while checking or launching reports false.
                    if (rm != null &&
                        !RoleRequests.isCallScreeningRoleHeld(rm)
                    ) {
                        activity.pendingResult = result
                        activity.startActivityForResult(
                            RoleRequests.createCallScreeningRoleIntent(rm),
                            activity.activityResultRequestCode,
                        )
                    } else {
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e("AppMain", "Failed to request call screening role", e)
                    result.success(false)
                }
            }

            "set_screening_config" -> {
                // A missing or non-map argument becomes an empty map, which writes nothing yet
                // still returns true.
                val args =
                    (call.arguments as? Map<*, *>)
                        ?: emptyMap<Any?, Any?>()
                activity.getSharedPreferences("callm_prefs", Context.MODE_PRIVATE).edit().apply {
                    (args["shieldActive"] as? Boolean)?.let {
                        putBoolean("shield_active", it)
                    }
                    (args["blacklist"] as? List<*>)?.let {
                        // Non-string entries are dropped and duplicates collapse into one set
                        // entry; for example, ["a", 1, "a"] stores {"a"}.
                        val set = it.filterIsInstance<String>().toSet()
                        putStringSet("blacklist", set)
                    }
                    (args["whitelist"] as? List<*>)?.let {
                        val set = it.filterIsInstance<String>().toSet()
                        putStringSet("whitelist", set)
                    }
                    // apply commits in memory at once and writes to disk in the background.
                    apply()
                }
                Log.d("AppMain", "Screening config updated")
                result.success(true)
            }

            "get_screening_config" -> {
                val prefs =
                    activity.getSharedPreferences("callm_prefs", Context.MODE_PRIVATE)
                // Unset values read back as shieldActive true and as empty lists; the lists come
                // from stored sets, so their order is not kept.
                val resMap =
                    mapOf(
                        Pair("shieldActive", prefs.getBoolean("shield_active", true)),
                        Pair(
                            "blacklist",
                            prefs.getStringSet("blacklist", emptySet())
                                ?.toList() ?: emptyList(),
                        ),
                        Pair(
                            "whitelist",
                            prefs.getStringSet("whitelist", emptySet())
                                ?.toList() ?: emptyList(),
                        ),
                    )
                result.success(resMap)
            }

            "request_phone_permission" -> {
                // Both phone permissions are requested together under one request code.
                activity.pendingResult = result
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                    ),
                    activity.phonePermissionRequestCode,
                )
            }

            "check_permissions" -> {
                val hasPhone =
                    activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED
                val hasMic =
                    activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                val hasCallLog =
                    activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
                            PackageManager.PERMISSION_GRANTED

                // A null RoleManager counts as not holding the screening role.
                val rm = activity.getSystemService(RoleManager::class.java)
                val isScreeningRole =
                    rm != null &&
                            RoleRequests.isCallScreeningRoleHeld(rm)

                // phone is reported true only when both READ_PHONE_STATE and READ_CALL_LOG are
                // granted.
                val resMap =
                    mapOf(
                        Pair("callScreening", isScreeningRole),
                        Pair("phone", hasPhone && hasCallLog),
                        Pair("microphone", hasMic),
                    )
                result.success(resMap)
            }

            else -> result.notImplemented()
        }
    }

    override fun onSuccess(result: Any?) {
        // Forwards the success value to the ResultHandler held as target.
        val continuation = target as ResultHandler
        continuation.invoke(result)
    }

    override fun run(view: View): Boolean {
        // target is the class array handed to ViewUtils together with each visited view.
        val names = target as Array<Class<out View>>
        return ViewUtils.b(names, view)
    }

    override fun accept(hint: Any?, expectedClass: Class<*>) {
        when (kind) {
            // Kind 18 passes hint and expectedClass to LogUtils.logNotInstanceOf with the target
            // as ILogger; other kinds ignore expectedClass and pass hint to the target consumer.
            18 -> LogUtils.logNotInstanceOf(expectedClass, hint, target as ILogger)
            else -> (
                target as HintUtils.SentryNullableConsumer<Any?>
            ).accept(hint)
        }
    }

    override fun run(scope: IScope) {
        // Kind 14 targets a gesture listener and 15 a buffer capture strategy, while any other
        // kind targets a session capture strategy; each is handed the scope.
        when (kind) {
            14 -> SentryGestureListener.c(target as SentryGestureListener, scope)
            15 -> BufferCaptureStrategy.b(target as BufferCaptureStrategy, scope)
            else -> SessionCaptureStrategy.c(target as SessionCaptureStrategy, scope)
        }
    }
}
