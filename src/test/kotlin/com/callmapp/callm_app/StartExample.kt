/*
 * A walkthrough with no assertions: it fails only if a call throws. The printed list shows the
 * permission map, then true for the stored config, then the config read back.
 */
package com.callmapp.callm_app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start: MainActivity under Robolectric, sent method calls as the Dart side would; prints each answer. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = Answers(activity.flutterEngine.methodHandlers[MainActivity.CHANNEL]!!)
        answers.call("check_permissions")
        answers.call("set_screening_config", mapOf("shieldActive" to true, "blacklist" to listOf("+15550100")))
        answers.call("get_screening_config")
        answers.forEach(::println)
    }
}
