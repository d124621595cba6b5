// Stand-in for Flutter's engine: it holds each method channel's handler by channel name, where the Dart side reaches it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
