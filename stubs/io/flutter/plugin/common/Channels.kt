// Stand-in for Flutter's method and message channels: a channel keeps its handler on the engine under its name.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val engine: FlutterEngine, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        engine.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error(), which Flutter's MethodChannel.Result also declares.
     */
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}

class BasicMessageChannel {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
