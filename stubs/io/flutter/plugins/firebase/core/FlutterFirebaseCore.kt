// Stand-in for FlutterFire core: its result types, a task's outcome reported to them, and the plugin registry.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import java.util.concurrent.CancellationException

class GeneratedAndroidFirebaseCore {
    interface Result {
        fun success(result: Any?)

        fun error(error: Throwable)
    }

    interface VoidResult {
        fun success()

        fun error(error: Throwable)
    }
}

object FlutterFirebaseCorePlugin {
    fun h(result: GeneratedAndroidFirebaseCore.VoidResult, task: Task<Void>) =
        if (task.isSuccessful) result.success() else result.error(task.exception ?: CancellationException())

    fun o(result: GeneratedAndroidFirebaseCore.Result, task: Task<Void>) =
        if (task.isSuccessful) result.success(task.result) else result.error(task.exception ?: CancellationException())
}

object FlutterFirebasePluginRegistry {
    @Suppress("UNCHECKED_CAST")
    fun a(source: TaskCompletionSource<*>) = (source as TaskCompletionSource<Any?>).setResult(null)
}
