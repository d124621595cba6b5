// Stand-in for androidx's ProcessLifecycleOwner as the app's shrunk copy has it: started (a) and resumed (b) counters, pause (c) and stop (d) sent, registry f.
package androidx.lifecycle

class ProcessLifecycleOwner {
    var a = 0
    var b = 0
    var c = true
    var d = true
    val f = LifecycleRegistry()
}

/** The registry keeps the events it was handed, in order. */
class LifecycleRegistry {
    val handled = ArrayList<Lifecycle.Event>()

    /**
     * Unlike androidx's registry, it notifies no observers.
     */
    fun e(event: Lifecycle.Event) {
        handled.add(event)
    }
}
