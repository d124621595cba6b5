package tasks

/** A database task waiting until no transaction is open. */
class QueuedTask(val action: Runnable)
