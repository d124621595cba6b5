package support

/** What CallbackRunner's unlisted kinds are handed; they read only its class. */
class Observer
