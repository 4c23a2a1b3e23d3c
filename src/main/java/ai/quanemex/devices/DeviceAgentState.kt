package ai.quanemex.devices

/** Agent state reported for a device. */
enum class DeviceAgentState(val wireValue: String) {
    /**
     * Each wireValue is the constant name in lower case, underscore kept.
     */
    IDLE("idle"),
    THINKING("thinking"),
    WORKING("working"),
    COMPLETE("complete"),
    NEEDS_INPUT("needs_input"),
    ERROR("error")
}
