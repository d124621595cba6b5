// Stand-in for Sentry Flutter's before-send-replay: the replay event gets the given map's entries as tags.
package io.sentry.flutter

import io.sentry.Hint
import io.sentry.SentryReplayEvent

object SentryFlutter {
    fun a(tags: Map<*, *>, replay: SentryReplayEvent, hint: Hint): SentryReplayEvent? {
        tags.forEach { (key, value) -> replay.setTag(key.toString(), value.toString()) }
        return replay
    }
}
