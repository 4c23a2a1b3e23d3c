package com.belmevo.app.ui.chat

class ManagedAgentApprovalProgress {
    private var scope: String? = null
    var waiting: Set<String> = emptySet(); private set
    var uncertain: Set<String> = emptySet(); private set

    // Drops ids no longer live (or everything on a scope change); returns true if the tracked sets changed.
    fun sync(scope: String, liveIds: Set<String>): Boolean {
        val old = waiting to uncertain
        if (this.scope != scope) { this.scope = scope; waiting = emptySet(); uncertain = emptySet() }
        waiting = waiting intersect liveIds
        uncertain = uncertain intersect liveIds
        return old != (waiting to uncertain)
    }

    /**
     * False until sync has set this scope, so an unsynced tracker sends nothing.
     */
    fun canSend(id: String, scope: String, enabled: Boolean): Boolean =
        enabled && scope == this.scope && id !in waiting && id !in uncertain

    fun begin(id: String, scope: String, enabled: Boolean): Boolean {
        if (!canSend(id, scope, enabled)) return false
        // Blocks repeat begins for this id until finish.
        waiting = waiting + id
        return true
    }

    // A send whose delivery wasn't confirmed is kept as uncertain so it can't be sent again.
    fun finish(id: String, scope: String, received: Boolean) {
        // Ignores a finish from an old scope or for an id sync already dropped.
        if (scope != this.scope || id !in waiting) return
        waiting = waiting - id
        if (!received) uncertain = uncertain + id
    }
}
