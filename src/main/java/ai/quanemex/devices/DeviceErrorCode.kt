/*
 * Protocol error codes, covering malformed, oversized, unsupported, unknown, unauthorized or busy
 * cases, each carrying a lowercase wire string.
 */
package ai.quanemex.devices

enum class DeviceErrorCode(val wireValue: String) {
    BAD_MESSAGE("bad_message"),
    MESSAGE_TOO_LARGE("message_too_large"),
    UNSUPPORTED_VERSION("unsupported_version"),
    UNSUPPORTED_PROFILE("unsupported_profile"),
    UNKNOWN_REQUEST("unknown_request"),
    NOT_AUTHORIZED("not_authorized"),
    BUSY("busy"),
}
