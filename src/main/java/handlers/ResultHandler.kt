package handlers

/** Takes a task's result. */
typealias ResultHandler = (Any?) -> Unit
