/*
 * Describes one key slot's label, enabled state, light mode and optional colour.
 */
package ai.quanemex.devices

data class KeyPresentation(
    val slot: Int,
    val label: String,
    val enabled: Boolean,
    val light: KeyLight,
    val rgb: Rgb? = null,
)
