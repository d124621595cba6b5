/*
 * Checks that TaskDispatcher and CallbackRunner route each kind to the right member of the object
 * they wrap, across Play Services tasks, Firebase, Sentry, Flutter, lifecycle and queued database
 * work. Every callback writes into seen. Most tests end with one assertEquals that compares seen,
 * plus state read off the targets, against the expected order.
 */
package app.dispatch

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import com.tekartik.sqflite.e_2

import handlers.ResultHandler

import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.sentry.Hint
import io.sentry.ILogger
import io.sentry.Scope
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.android.replay.WindowRecorder
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.protocol.SentryId
import io.sentry.util.HintUtils

import java.io.File
import java.util.concurrent.Executor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import support.Observer

import tasks.QueuedTask

import ui.DeferredAction
import ui.PendingTaskHolder

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    private val seen = ArrayList<Any?>()
    /**
     * Runs listeners on the calling thread, so callbacks added to already completed tasks have
     * fired before the next line runs.
     */
    private val direct = Executor { it.run() }

    @Test
    fun aTaskResultReachesItsHandler() {
        val handler: ResultHandler = { seen += it }
        Tasks.forResult("done").addOnSuccessListener(direct, TaskDispatcher(handler, 0))
        assertEquals(listOf("done"), seen)
    }

    @Test
    fun firebaseCallbacksReachTheirMembers() {
        val failure = Exception("failed")
        // One object implements both result interfaces, so the recorded text shows which member a
        // kind calls: success() records void and success(result) records result null.
        val result = object : GeneratedAndroidFirebaseCore.Result, GeneratedAndroidFirebaseCore.VoidResult {
            override fun success(result: Any?) { seen.add("result $result") }
            override fun success() { seen.add("void") }
            override fun error(error: Throwable) { seen.add(error) }
        }
        // Each task gets a kind 12 and a kind 0 listener. The expected seen shows kind 12 calling
        // the void success and kind 0 the value success, while a failed task reaches error from
        // both.
        for (task in listOf<Task<Void>>(Tasks.forResult(null), Tasks.forException(failure))) {
            task.addOnCompleteListener(direct, TaskDispatcher(result, 12))
            task.addOnCompleteListener(direct, TaskDispatcher(result, 0))
        }
        val api = object : GeneratedAndroidFirebaseAuth.GenerateInterfaces, GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi {
            override fun generateInterfaces(args: List<*>) = "interfaces $args"
            override fun resolveSignIn(args: List<*>) = "signed in $args"
        }
        // The replies arrive wrapped in a list, for example listOf("interfaces [a]") in the
        // expected value.
        TaskDispatcher(api, 10).onMessage(listOf("a"), { seen.add(it) })
        TaskDispatcher(api, 11).onMessage(listOf("b"), { seen.add(it) })
        val installations = FirebaseInstallations()
        // Expected to leave installations.fid set, which the appended true checks.
        CallbackRunner(installations, 2).run()
        val source = TaskCompletionSource<String>()
        // Expected to complete the source's task successfully.
        CallbackRunner(source, 7).run()
        assertEquals(
            listOf("void", "result null", failure, failure, listOf("interfaces [a]"), listOf("signed in [b]"), true, true),
            seen + (installations.fid != null) + source.task.isSuccessful,
        )
    }

    @Test
    fun sentryCallbacksReachTheirMembers() {
        val scope = Scope(SentryOptions())
        val context = scope.propagationContext
        // The true appended after the ids checks that scope's propagationContext is now a
        // different object from context.
        TaskDispatcher(scope, 0).accept(context)
        val replay = TaskDispatcher(mapOf("screen" to "home"), 0).execute(SentryReplayEvent(), Hint())
        val logger = object : ILogger {
            override fun log(level: SentryLevel, message: String, vararg args: Any?) { seen.add(message.format(*args)) }
            // The other two overloads throw, so the test fails unless the message goes through the
            // formatting overload.
            override fun log(level: SentryLevel, message: String, throwable: Throwable?) = error(message)
            override fun log(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) = error(message)
            override fun isEnabled(level: SentryLevel?) = true
        }
        // Kind 18 passes 1 with String's class and is expected to log java.lang.Integer is not
        // java.lang.String; kind 0 on the nullable consumer passes 2 through unchanged.
        TaskDispatcher(logger, 18).accept(1, String::class.java)
        TaskDispatcher(HintUtils.SentryNullableConsumer<Any?> { seen.add(it) }, 0).accept(2, String::class.java)
        TaskDispatcher(SentryGestureListener("home"), 14).run(scope)
        val ids = listOf(SentryId(), SentryId())
        // Reading replayId after each run checks that each strategy writes its own id to the
        // scope, first ids[0] and then ids[1].
        TaskDispatcher(BufferCaptureStrategy(ids[0]), 15).run(scope)
        seen.add(scope.replayId)
        TaskDispatcher(SessionCaptureStrategy(ids[1]), 0).run(scope)
        seen.add(scope.replayId)
        val integration = ReplayIntegration()
        val spy = RootViewsSpy()
        val recorder = WindowRecorder()
        val file = File.createTempFile("replay", ".mp4")
        // After these runs the assertion expects the integration not to be recording, the spy to
        // be installed, one recorder frame and the temp file to be gone.
        for ((target, kind) in listOf(integration to 8, spy to 9, recorder to 10, file to 11)) CallbackRunner(target, kind).run()
        assertEquals(
            listOf("java.lang.Integer is not java.lang.String", 2) + ids + listOf(true, "home", "home", false, true, 1, false),
            seen + (scope.propagationContext !== context) + scope.transactionName + replay!!.getTag("screen") +
                integration.isRecording + spy.installed + recorder.frames + file.exists(),
        )
    }

    @Test
    fun flutterCallbacksReachTheirMembers() {
        val context = RuntimeEnvironment.getApplication()
        // Wraps an array of classes; run is expected to return true for a Button, which is a
        // TextView subclass, and false for a plain View.
        val types = TaskDispatcher(arrayOf(TextView::class.java), 0)
        val controller = PlatformViewsController()
        controller.platformViews[1] = View(context)
        // Expected to empty platformViews.
        CallbackRunner(controller, 6).run()
        assertEquals(listOf(true, false, 0), listOf(types.run(Button(context)), types.run(View(context)), controller.platformViews.size))
    }

    @Test
    fun lifecycleSendsPauseThenStopOnlyOnceTheCountersReachZero() {
        // After the first run with a and b both 1, c and d are expected to be still false. Across
        // all three runs f.handled is expected to hold ON_PAUSE, ON_PAUSE, ON_STOP, and c and d
        // end true.
        val owner = ProcessLifecycleOwner().apply { c = false; d = false; a = 1; b = 1 }
        CallbackRunner(owner, 1).run()
        assertEquals(listOf(false, false), listOf(owner.c, owner.d))
        owner.b = 0
        CallbackRunner(owner, 1).run()
        owner.a = 0
        CallbackRunner(owner, 1).run()
        assertEquals(listOf(ON_PAUSE, ON_PAUSE, ON_STOP, true, true), owner.f.handled + owner.c + owner.d)
    }

    @Test
    fun queuedTasksRunInOrderUntilATransactionIsOpen() {
        val database = e_2()
        database.f.add(QueuedTask { seen.add(1) })
        database.f.add(QueuedTask { database.l = 7 })
        database.f.add(QueuedTask { seen.add(3) })
        // Of three queued tasks, the second sets l to 7. The expected seen of [1] with one task
        // left shows that the third does not run and stays queued.
        CallbackRunner(database, 3).run()
        assertEquals(listOf(listOf(1), 1), listOf(seen, database.f.size))
        database.l = null
        // With a throwing task at the front, the exception leaves run, and the expected size of 2
        // shows that both tasks are still queued afterwards.
        database.f.add(0, QueuedTask { error("failed") })
        assertThrows(IllegalStateException::class.java) { CallbackRunner(database, 3).run() }
        assertEquals(2, database.f.size)
    }

    @Test
    fun pendingAndDeferredWorkRuns() {
        val holder = PendingTaskHolder().apply { pendingTask = Runnable { seen.add("pending") } }
        CallbackRunner(holder, 4).run()
        // The second run finds no task, so pending is expected once and pendingTask is expected to
        // be null afterwards.
        CallbackRunner(holder, 4).run()
        CallbackRunner(DeferredAction { seen.add("deferred") }, 5).run()
        // Kind 12 on an Observer is expected to add nothing to seen.
        CallbackRunner(Observer(), 12).run()
        assertEquals(listOf("pending", "deferred", null), seen + holder.pendingTask)
    }
}
