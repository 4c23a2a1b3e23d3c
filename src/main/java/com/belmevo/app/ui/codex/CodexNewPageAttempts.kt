package com.belmevo.app.ui.codex

/**
 * Ids claimed for new-page attempts; [open] resets the set to the restoring
 * id, if any. Updates replace the whole set under a lock.
 */
object CodexNewPageAttempts {
    /**
     * Volatile lets readers see the latest set without locking. Writers always swap in a new set
     * rather than mutating one.
     */
    @Volatile
    var ids: Set<String> = emptySet()
        private set

    @Synchronized
    fun open(restoring: String?) {
        ids = setOfNotNull(restoring)
    }

    @Synchronized
    fun claim(id: String) {
        ids = ids + id
    }

    @Synchronized
    fun release(id: String) {
        ids = ids - id
    }

}
