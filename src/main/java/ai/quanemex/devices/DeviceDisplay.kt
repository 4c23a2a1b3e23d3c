/*
 * Display type with width and height; its constructor is module-internal.
 */
package ai.quanemex.devices

data class DeviceDisplay internal constructor(val type: String, val width: Int, val height: Int)
