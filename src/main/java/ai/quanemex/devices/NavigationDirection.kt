/*
 * Navigation directions, each with the short string used on the wire.
 */
package ai.quanemex.devices

enum class NavigationDirection(val wireValue: String) {
    PREVIOUS("prev"), NEXT("next"), UP("up"), DOWN("down"), LEFT("left"), RIGHT("right");
}
