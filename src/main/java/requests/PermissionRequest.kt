package requests

/**
 * Asks for the contacts permissions; the answer comes back under [requestCode].
 */
class PermissionRequest(val requestCode: Int)
