/*
 * Allow or deny decision, each mapped to its wire string.
 */
package ai.quanemex.devices

enum class DeviceChoice(val wireValue: String) {
    ALLOW("allow"),
    DENY("deny"),
}
