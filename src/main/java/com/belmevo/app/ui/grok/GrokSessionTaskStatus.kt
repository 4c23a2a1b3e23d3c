package com.belmevo.app.ui.grok

/** Status shown in the Grok session picker. */
enum class GrokSessionTaskStatus {
    /**
     * Declared in the same order taskStatus checks them, most urgent first.
     */
    AWAITING_APPROVAL,
    NEEDS_INPUT,
    WORKING,
    COMPLETED,
    LIVE,
    IDLE,
}
