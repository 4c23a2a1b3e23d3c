/*
 * Pairs a committed message projection with its event kind string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventMessageCommitted(
    val kind: String,
    val message: MessageProjection
)
