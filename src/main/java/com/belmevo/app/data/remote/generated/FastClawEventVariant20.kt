package com.belmevo.app.data.remote.generated

/**
 * An event shape holding only a kind string and no other data.
 */
data class FastClawEventVariant20(
    val kind: String,
)
