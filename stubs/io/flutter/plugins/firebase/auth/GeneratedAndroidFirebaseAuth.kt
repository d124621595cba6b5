// Stand-in for FlutterFire auth's host APIs: a handler hands the message's arguments to its API and replies with the API's answer.
package io.flutter.plugins.firebase.auth

import io.flutter.plugin.common.BasicMessageChannel

class GeneratedAndroidFirebaseAuth {
    interface GenerateInterfaces {
        fun generateInterfaces(args: List<*>): Any?

        companion object {
            fun a(api: GenerateInterfaces, message: Any?, reply: BasicMessageChannel.Reply<Any>) =
                reply.reply(listOf(api.generateInterfaces(message as List<*>)))
        }
    }

    interface MultiFactoResolverHostApi {
        fun resolveSignIn(args: List<*>): Any?

        companion object {
            fun e(api: MultiFactoResolverHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any>) =
                reply.reply(listOf(api.resolveSignIn(message as List<*>)))
        }
    }
}
