/*
 * Holders for work that runs later; dispatch runs the work on the calling thread.
 */
package ui

/** Holds a task that runs once. */
class PendingTaskHolder {
    var pendingTask: Runnable? = null
}

/** Work put off until it is dispatched. */
class DeferredAction(val work: Runnable) {
    companion object {
        fun dispatch(action: DeferredAction) = action.work.run()
    }
}
