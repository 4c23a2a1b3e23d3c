package com.belmevo.app.data.local

/** Supported effort levels and the default one. */
object CCEffortValue {
    val levels = listOf("low", "medium", "high", "xhigh", "max")
    /**
     * Must be one of the entries in levels.
     */
    const val DEFAULT_LEVEL = "medium"
}
