package callbacks

/**
 * An event handed to a callback that only acknowledges it.
 */
class CallbackEvent
