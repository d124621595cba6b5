// Stand-ins for Sentry Android's session replay: the integration stops, the root views spy installs, the window recorder captures a frame.
package io.sentry.android.replay

class ReplayIntegration {
    var isRecording = true

    companion object {
        fun b(integration: ReplayIntegration) {
            integration.isRecording = false
        }
    }
}

class RootViewsSpy {
    var installed = false

    companion object {
        fun a(spy: RootViewsSpy) {
            spy.installed = true
        }
    }
}

class WindowRecorder {
    var frames = 0

    companion object {
        fun a(recorder: WindowRecorder) {
            recorder.frames++
        }
    }
}
