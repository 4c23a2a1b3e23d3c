/*
 * A colour as separate red, green and blue integer parts.
 */
package ai.quanemex.devices

data class Rgb(
    val red: Int,
    val green: Int,
    val blue: Int,
)
