/*
 * Hosts the Flutter UI and bridges its security channel to native permission and role requests. A
 * request that needs the user parks the channel's result in pendingResult.
 * onRequestPermissionsResult and onActivityResult later complete it through answer, which replies
 * once and then clears it.
 */
package com.callmapp.callm_app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import app.dispatch.CallbackRunner
import app.dispatch.TaskDispatcher
import app.dispatch.UploadScheduler
import app.dispatch.WorkRescheduler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import persistence.EventDatabase

/**
 * The app's Flutter activity. Its method channel is answered by TaskDispatcher; a permission or
 * role request leaves its result in pendingResult until the user has answered.
 */
class MainActivity : FlutterActivity() {
    var pendingResult: MethodChannel.Result? = null
    val notificationPermissionRequestCode = 1
    val permissionRequestCode = 2
    val phonePermissionRequestCode = 3
    val activityResultRequestCode = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Events may be up to 604,800,000 ms old, which is seven days, and the store limit is 10
        // shl 20, that is 10,485,760 bytes.
        val store = EventDatabase(this, { System.currentTimeMillis() }, EventDatabase.Config(7 * 24 * 3600 * 1000L, 10L shl 20))
        // Pending uploads are rescheduled off the main thread when the app starts.
        Thread(CallbackRunner(WorkRescheduler(store, UploadScheduler(this), store), 0)).start()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine, CHANNEL).setMethodCallHandler(TaskDispatcher(this, 4))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any permission result answers, whatever its request code; an empty grantResults, as when
        // a request is interrupted, counts as denied.
        answer(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for activityResultRequestCode are answered; any other result leaves
        // pendingResult waiting.
        if (requestCode == activityResultRequestCode) answer(resultCode == RESULT_OK)
    }

    private fun answer(granted: Boolean) {
        pendingResult?.success(granted)
        // Clearing the field turns later results into no-ops, so a second permission result for
        // the same request is not sent to Dart twice.
        pendingResult = null
    }

    companion object {
        const val CHANNEL = "com.callmapp.callm_app/security"
    }
}
