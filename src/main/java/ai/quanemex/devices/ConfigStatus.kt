package ai.quanemex.devices

/** Configuration write result. */
enum class ConfigStatus(val wireValue: String) {
    /**
     * Each wireValue is the constant name in lower case.
     */
    APPLIED("applied"),
    REJECTED("rejected")
}
