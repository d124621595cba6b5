package support

/** Anything that CallbackRunner's other kinds are handed. */
interface Observer
