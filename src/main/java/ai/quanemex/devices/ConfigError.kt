/*
 * Lists the reasons a configuration operation can fail, each paired with its wire string.
 */
package ai.quanemex.devices

/** Configuration failure reason. */
enum class ConfigError(val wireValue: String) {
    UNKNOWN_KEY("unknown_key"),
    INVALID_VALUE("invalid_value"),
    STORAGE_ERROR("storage_error"),
    UNSUPPORTED("unsupported")
}
