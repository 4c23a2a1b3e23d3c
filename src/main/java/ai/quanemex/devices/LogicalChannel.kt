/*
 * The four logical channels a link carries, each with its wire string.
 */
package ai.quanemex.devices

enum class LogicalChannel(val wireValue: String) {
    CONTROL_DOWN("control_down"),
    CONTROL_UP("control_up"),
    AUDIO_UP("audio_up"),
    FLOW_DOWN("flow_down"),
}
