/*
 * Declares the work that runGuarded runs; its return value becomes runGuarded's result.
 */
package sync

/** Work that the store runs in one transaction. */
fun interface GuardedTask {
    fun perform(): Any?
}
