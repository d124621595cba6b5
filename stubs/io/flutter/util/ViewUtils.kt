// Stand-in for Flutter's ViewUtils: whether a view is of one of the given types.
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    fun b(types: Array<Class<out View>>, view: View) = types.any { it.isInstance(view) }
}
