package ai.quanemex.devices

/** One configuration entry. */
data class ConfigEntry(val key: String, val value: ConfigValue)
