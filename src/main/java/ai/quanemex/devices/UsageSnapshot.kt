/*
 * Token counts for one model; the cached and context figures default to null.
 */
package ai.quanemex.devices

data class UsageSnapshot(
    val model: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedTokens: Long? = null,
    val contextUsed: Long? = null,
    val contextLimit: Long? = null,
)
