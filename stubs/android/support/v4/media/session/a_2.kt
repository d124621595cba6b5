// Stand-in for the app's shrunk log helper: a tag that android.util.Log takes, and error and debug lines through it.
package android.support.v4.media.session

import android.util.Log

object a_2 {
    fun w(tag: String) = tag.take(23)

    fun p(e: Throwable, tag: String, message: String) = Log.e(w(tag), message, e)

    fun k(tag: String, format: String, arg: Any?) = Log.d(w(tag), String.format(format, arg))
}
