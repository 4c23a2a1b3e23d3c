/*
 * Ways a navigation can end, each with its wire string.
 */
package ai.quanemex.devices

enum class NavigationResolution(val wireValue: String) {
    SELECTED("selected"), CANCELLED("cancelled"), EXPIRED("expired"), REPLACED("replaced")
}
