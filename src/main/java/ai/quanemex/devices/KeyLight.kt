/*
 * Key light modes, each paired with the string sent on the wire.
 */
package ai.quanemex.devices

enum class KeyLight(val wireValue: String) {
    OFF("off"), DIM("dim"), SOLID("solid"), PULSE("pulse")
}
