package com.belmevo.app.data.model

/**
 * Where a prompt answer must go: either a runner control request or a
 * prompt inside a term.
 */
sealed interface CCPromptRoute {
    /** A runner-hosted prompt, identified by its control request id. */
    data class Runner(val controlRequestId: String) : CCPromptRoute

    /** A term-hosted prompt, identified by its term id and prompt id. */
    data class Term(val termId: String, val promptId: String) : CCPromptRoute
}
