/*
 * Drives MainActivity's method channel the way Dart would, through Answers, and checks each answer
 * against the permission and role state set up by Robolectric's shadows. Calls whose answer waits
 * on the user are completed by feeding results back into the activity.
 */
package com.callmapp.callm_app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.role.RoleManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The method channel as the Dart side reaches it: each answer is recorded. */
class Answers(private val handler: MethodChannel.MethodCallHandler) : ArrayList<Any?>() {
    /**
     * Records success values, and notImplemented as text, so a call that waits for the user adds
     * nothing until it is answered.
     */
    fun call(method: String, arguments: Any? = null) =
        handler.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    add(result)
                }

                override fun notImplemented() {
                    add("not implemented")
                }
            },
        )
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The handler registered by configureFlutterEngine, looked up by channel name.
     */
    private val answers = Answers(activity.flutterEngine.methodHandlers[MainActivity.CHANNEL]!!)
    private val roles = shadowOf(activity.getSystemService(RoleManager::class.java))

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun checkPermissionsNeedsBothPhonePermissionsAndTheRole() {
        // With only READ_PHONE_STATE granted, phone is expected to be false: both phone
        // permissions are needed, and callScreening turns true only after addHeldRole.
        grant(READ_PHONE_STATE)
        answers.call("check_permissions")
        grant(READ_CALL_LOG)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        answers.call("check_permissions")
        assertEquals(
            listOf(
                mapOf("callScreening" to false, "phone" to false, "microphone" to false),
                mapOf("callScreening" to true, "phone" to true, "microphone" to false),
            ),
            answers,
        )
    }

    @Test
    fun permissionRequestsAreAnsweredOnceTheUserChose() {
        answers.call("request_phone_permission")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_PHONE_STATE, READ_CALL_LOG), asked.requestedPermissions.toList())
        // The request asks for READ_PHONE_STATE and READ_CALL_LOG together, and granting both
        // answers true.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        answers.call("request_microphone_permission")
        // Two results arrive for one microphone request: the denial answers false, and the grant
        // finds pendingResult cleared, so only false is recorded.
        for (answer in intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(RECORD_AUDIO), intArrayOf(answer))
        }
        // The permission is already granted, so the expected true arrives without any permission
        // result being fed back.
        grant(POST_NOTIFICATIONS)
        answers.call("request_notifications")
        assertEquals(listOf(true, false, true), answers)
    }

    @Test
    fun callScreeningIsAskedForOnlyWhenNotHeld() {
        // A held role answers true at once. After removal, the call starts the role intent for
        // result with code 4 and adds nothing until receiveResult delivers RESULT_OK.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        answers.call("request_call_screening")
        roles.removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        answers.call("request_call_screening")
        assertEquals(listOf(true), answers)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.activityResultRequestCode, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(true, true), answers)
    }

    @Test
    fun screeningConfigIsStoredAndReadBack() {
        // Before any set, shieldActive defaults to true and both lists are empty.
        answers.call("get_screening_config")
        // The blacklist is expected to keep only strings, each once: 2 is dropped and the repeated
        // 1 is kept once.
        answers.call("set_screening_config", mapOf("shieldActive" to false, "blacklist" to listOf("1", 2, "1", "3"), "whitelist" to listOf("4")))
        // Both malformed calls still answer true, yet the later read shows the stored values
        // unchanged by them, with whitelist still holding 4.
        answers.call("set_screening_config", "not a map")
        answers.call("set_screening_config", mapOf("whitelist" to "not a list"))
        answers.call("get_screening_config")
        // An unknown method answers notImplemented.
        answers.call("unknown")
        assertEquals(
            listOf(
                mapOf("shieldActive" to true, "blacklist" to emptySet<String>(), "whitelist" to emptySet<String>()),
                true,
                true,
                true,
                mapOf("shieldActive" to false, "blacklist" to setOf("1", "3"), "whitelist" to setOf("4")),
                "not implemented",
            ),
            // The lists come from sets, so their order is not kept.
            answers.map { answer -> (answer as? Map<*, *>)?.mapValues { e -> (e.value as? List<*>)?.toSet() ?: e.value } ?: answer },
        )
    }
}
