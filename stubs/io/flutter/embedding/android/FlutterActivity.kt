// Stand-in for Flutter's FlutterActivity: an Activity that creates its engine and has the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

abstract class FlutterActivity : Activity() {
    val flutterEngine = FlutterEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Abstract here; Flutter's default registers the generated plugins.
     */
    abstract fun configureFlutterEngine(flutterEngine: FlutterEngine)
}
