/*
 * Lists control gestures, each mapped to the string used on the wire.
 */
package ai.quanemex.devices

/** Control gesture. */
enum class ControlGesture(val wireValue: String) {
    PRESS("press"),
    RELEASE("release"),
    HOLD("hold"),
    DOUBLE("double")
}
