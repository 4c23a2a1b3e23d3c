package com.belmevo.app.data.media

/** Load state of an agent image. */
sealed interface AgentImageLoad {
    /**
     * Data class equality: the same address with a higher attempt or a different decoded flag is a
     * different state.
     */
    data class Ready(val address: String, val attempt: Int = 0, val decoded: Boolean = false) : AgentImageLoad

    object Loading : AgentImageLoad
    object Failed : AgentImageLoad

    object Expired : AgentImageLoad
}
