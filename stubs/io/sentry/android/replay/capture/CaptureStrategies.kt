// Stand-ins for Sentry Android's replay capture strategies: each puts its replay id on the scope; the buffer one deletes replay files.
package io.sentry.android.replay.capture

import io.sentry.IScope
import io.sentry.protocol.SentryId

import java.io.File

class BufferCaptureStrategy(val currentReplayId: SentryId) {
    companion object {
        fun b(strategy: BufferCaptureStrategy, scope: IScope) = scope.setReplayId(strategy.currentReplayId)

        fun d(file: File) = file.delete()
    }
}

class SessionCaptureStrategy(val currentReplayId: SentryId) {
    companion object {
        fun c(strategy: SessionCaptureStrategy, scope: IScope) = scope.setReplayId(strategy.currentReplayId)
    }
}
