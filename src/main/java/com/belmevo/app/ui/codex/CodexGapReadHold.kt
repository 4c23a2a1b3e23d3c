package com.belmevo.app.ui.codex

/** Holds a lease on behalf of a single owner until that owner releases it. */
class CodexGapReadHold {
    private var owner: Any? = null
    private var lease: Long? = null

    val held: Boolean get() = owner != null

    fun take(owner: Any, begin: () -> Long?) {
        // Owners are compared by identity. Retaking by the current owner keeps its lease without
        // calling begin again.
        if (this.owner === owner) return
        this.owner = owner
        lease = begin()
    }

    fun release(owner: Any): Long? {
        // Only the current owner gets the lease back.
        if (this.owner !== owner) return null
        return lease.also {
            this.owner = null
            lease = null
        }
    }

    fun clear() {
        owner = null
        lease = null
    }
}
