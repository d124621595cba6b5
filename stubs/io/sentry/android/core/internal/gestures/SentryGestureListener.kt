// Stand-in for Sentry Android's gesture listener: it names the scope's transaction after the screen it watches.
package io.sentry.android.core.internal.gestures

import io.sentry.IScope

class SentryGestureListener(val screenName: String) {
    companion object {
        fun c(listener: SentryGestureListener, scope: IScope) = scope.setTransaction(listener.screenName)
    }
}
