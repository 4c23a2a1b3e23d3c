/*
 * Holds a configuration value as exactly one of string, integer or boolean, which lets `when`
 * match it exhaustively.
 */
package ai.quanemex.devices

/** Typed configuration value. */
sealed interface ConfigValue {
    data class StringValue(val value: String) : ConfigValue
    data class IntegerValue(val value: Int) : ConfigValue
    data class BooleanValue(val value: Boolean) : ConfigValue
}
