package com.belmevo.app.websocket

/** Predicate used by drainQueue: delegates to [UnifiedWSManager.isAIBusy]. */
internal class DrainQueueBatchRef(
    private val manager: UnifiedWSManager
) : (String) -> Boolean {
    /**
     * Read on every call, so it reflects the busy state at that moment.
     */
    override fun invoke(key: String): Boolean = manager.isAIBusy(key)
}
