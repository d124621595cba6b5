// Stand-in for Flutter's PlatformViewsController: it holds the platform views by id and disposes of them.
package io.flutter.plugin.platform

import android.view.View

class PlatformViewsController {
    val platformViews = HashMap<Int, View>()

    companion object {
        fun b(controller: PlatformViewsController) = controller.platformViews.clear()
    }
}
