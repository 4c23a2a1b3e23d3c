package com.belmevo.app.ui.cc

/**
 * Progress of a fresh "new" session send. Only [Landed] may rebind the draft card to a
 * canonical id.
 */
enum class CCNewSessionAdoptProof {
    /** No activity recorded yet for this new-session inject. */
    None,

    /** The PTY for the draft was spawned. */
    PtySpawned,

    /** A write to the PTY was confirmed. */
    PtyWriteConfirmed,

    /** The prompt was given up on without output landing; a single retry may be offered. */
    Stalled,

    /** Terminal failure; no PTY will feed this draft. */
    Failed,

    /** The stream for the canonical session has started. */
    Landed,
}
