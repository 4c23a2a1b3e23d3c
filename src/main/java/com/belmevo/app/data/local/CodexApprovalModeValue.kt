package com.belmevo.app.data.local

/** Values for Codex session approval policies. */
object CodexApprovalModeValue {
    /**
     * Each constant is the literal policy string, including its hyphens.
     */
    const val ON_REQUEST = "on-request"
    const val NEVER = "never"
    const val ON_FAILURE = "on-failure"
}
