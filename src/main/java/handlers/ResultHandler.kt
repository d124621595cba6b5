package handlers

/** Takes a task's result. */
fun interface ResultHandler {
    fun invoke(result: Any?)
}
