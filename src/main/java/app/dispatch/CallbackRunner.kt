/*
 * Runs one of several unrelated deferred callbacks as a Runnable, choosing the branch by kind and
 * casting target to the type that branch expects. A kind that does not match its target fails with
 * ClassCastException when run. Kind 0 hands rescheduling to TaskDispatcher with kind 3, which
 * reaches the fallback branch of its perform method under the rescheduler's guard.
 */
package app.dispatch

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.installations.FirebaseInstallations

import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.android.replay.WindowRecorder
import io.sentry.android.replay.capture.BufferCaptureStrategy

import java.io.File

import support.Observer

import tasks.QueuedTask

import ui.DeferredAction
import ui.PendingTaskHolder

class CallbackRunner(
    val target: Any,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val rescheduler = target as WorkRescheduler
                rescheduler.guard.runGuarded(TaskDispatcher(rescheduler, 3))
            }

            1 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.f
                // There are two separate checks. ON_PAUSE is sent only when b is zero, and that
                // branch sets c, which the ON_STOP check also needs. So ON_STOP follows in the
                // same run only if a is zero as well, after which d is set.
                if (owner.b == 0) {
                    owner.c = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }

            2 -> {
                val installations = target as FirebaseInstallations
                FirebaseInstallations.d(installations)
            }

            3 -> {
                val database = target as com.tekartik.sqflite.e_2
                val queue = database.f
                // Drains the queue from the head and stops as soon as l becomes non-null, which a
                // task may cause partway through the loop. A task is removed only after run
                // returns, so one that throws stays at the head.
                while (!queue.isEmpty() && database.l == null) {
                    val task = (queue[0] as QueuedTask).action
                    task.run()
                    queue.removeAt(0)
                }
            }

            4 -> {
                val holder = target as PendingTaskHolder
                // The field is cleared only after the task runs, so a task that throws leaves it
                // set; a null task runs nothing and the field stays null.
                holder.pendingTask?.run()
                holder.pendingTask = null
            }

            5 -> {
                val action = target as DeferredAction
                DeferredAction.dispatch(action)
            }

            6 -> {
                val controller = target as PlatformViewsController
                PlatformViewsController.b(controller)
            }

            7 -> {
                val taskCompletionSource = target as TaskCompletionSource<*>
                FlutterFirebasePluginRegistry.a(taskCompletionSource)
            }

            8  -> {
                val integration = target as ReplayIntegration
                ReplayIntegration.b(integration)
            }

            9  -> {
                val spy = target as RootViewsSpy
                RootViewsSpy.a(spy)
            }

            10 -> {
                val recorder = target as WindowRecorder
                WindowRecorder.a(recorder)
            }

            11 -> {
                val file = target as File
                BufferCaptureStrategy.d(file)
            }

            else -> {
                (target as Observer).javaClass
            }
        }
    }
}
