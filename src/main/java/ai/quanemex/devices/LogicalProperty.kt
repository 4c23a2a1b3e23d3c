/*
 * The access properties a logical characteristic can have, with wire strings.
 */
package ai.quanemex.devices

enum class LogicalProperty(val wireValue: String) {
    WRITE("write"), NOTIFY("notify")
}
